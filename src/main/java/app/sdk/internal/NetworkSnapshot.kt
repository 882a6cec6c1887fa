/*
 * Holds a nullable connection type and network type describing connectivity.
 */
package app.sdk.internal

internal data class NetworkSnapshot(
    val connectionType: String?,
    val networkType: String?
)
