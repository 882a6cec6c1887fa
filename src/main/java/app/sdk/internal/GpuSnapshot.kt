/*
 * Pairs a nullable GPU vendor string with its renderer string.
 */
package app.sdk.internal

internal data class GpuSnapshot(
    val vendor: String?,
    val renderer: String?
)
