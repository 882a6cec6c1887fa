/*
 * Holds a device battery state and level bucket, each possibly null.
 */
package app.sdk.internal

internal data class BatterySnapshot(
    val state: String?,
    val levelBucket: String?
)
