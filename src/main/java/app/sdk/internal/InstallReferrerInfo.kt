/*
 * Carries a referrer string plus click and install-begin timestamps already converted to text.
 */
package app.sdk.internal

internal data class InstallReferrerInfo(
    val referrer: String?,
    val clickTimestamp: String?,
    val installBeginTimestamp: String?
)
