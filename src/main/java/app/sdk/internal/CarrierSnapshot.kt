/*
 * Groups a nullable carrier name, country code and mobile network codes into one value.
 */
package app.sdk.internal

internal data class CarrierSnapshot(
    val name: String?,
    val countryCode: String?,
    val mobileCountryCode: String?,
    val mobileNetworkCode: String?
)
