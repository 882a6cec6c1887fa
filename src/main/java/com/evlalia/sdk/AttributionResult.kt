/*
 * Describes an attribution outcome; with no arguments it describes organic traffic with confidence
 * 0.0.
 */
package com.evlalia.sdk

/**
 * isAttributed is computed from source unless passed explicitly: the default "organic" gives
 * false, and any other source gives true.
 */
data class AttributionResult(
    val source: String = "organic",
    val confidence: Double = 0.0,
    val campaignName: String? = null,
    val utmSource: String? = null,
    val utmMedium: String? = null,
    val utmCampaign: String? = null,
    val isAttributed: Boolean = source != "organic",
    val matchType: String? = null,
    val link: AttributionLink? = null,
    val appleAds: AppleAdsAttribution? = null,
    val utmContent: String? = null,
    val utmTerm: String? = null,
)
