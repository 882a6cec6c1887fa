/*
 * Lists consent states, each carrying a wireValue string equal to its constant name.
 */
package com.evlalia.sdk

enum class GoogleAdsConsentStatus(val wireValue: String) {
    GRANTED("GRANTED"),
    DENIED("DENIED"),
    UNSPECIFIED("UNSPECIFIED"),
}
