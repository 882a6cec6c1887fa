package com.evlalia.sdk

/**
 * Configuration for EvlaLia SDK.
 *
 * Required: [apiKey].
 *
 * All other options have defaults.
 *
 * @property apiKey EvlaLia API key.
 * @property apiUrl EvlaLia API base URL.
 * @property enableAppleAdsAttribution Apple Ads attribution is iOS-only; this
 * flag is kept for API compatibility and is ignored on Android.
 * @property isDebug Debug mode. Also selects the default [logLevel].
 * @property logLevel SDK log level. Defaults to 0 when [isDebug] is true,
 * otherwise 2.
 * @property customerUserId Your backend's user identifier.
 * @property autoTrackSessions Whether sessions are tracked automatically.
 * @property autoRefreshAttribution Whether attribution is refreshed automatically.
 * @property googleAdsConsent Optional Google Ads consent; `null` by default.
 */
data class EvlaLiaConfig(
    val apiKey: String,
    val apiUrl: String = "https://api.evlalia.app",
    @Deprecated("Apple Ads attribution is iOS-only; this Android option is ignored.")
    val enableAppleAdsAttribution: Boolean = false,
    val isDebug: Boolean = false,
    val logLevel: Int = if (isDebug) 0 else 2,
    val customerUserId: String? = null,
    val autoTrackSessions: Boolean = true,
    val autoRefreshAttribution: Boolean = true,
    val googleAdsConsent: GoogleAdsConsent? = null
)
