/*
 * Wraps one required consent status that applies to ad user data.
 */
package com.evlalia.sdk

data class GoogleAdsConsent(
    val adUserData: GoogleAdsConsentStatus,
)
