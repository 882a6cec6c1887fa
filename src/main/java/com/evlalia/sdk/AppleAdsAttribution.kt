/*
 * Holds Apple Ads attribution details as strings; only campaignId is required, and every other
 * field defaults to null when absent.
 */
package com.evlalia.sdk

data class AppleAdsAttribution(
    val campaignId: String,
    val orgId: String? = null,
    val adGroupId: String? = null,
    val keywordId: String? = null,
    val adId: String? = null,
    val countryOrRegion: String? = null,
    val claimType: String? = null,
    val clickDate: String? = null,
    val impressionDate: String? = null,
    val conversionType: String? = null,
    val supplyPlacement: String? = null,
)
