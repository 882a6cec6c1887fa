/*
 * Turns device details and event data into org.json objects for install and event reports,
 * trimming, capping or dropping values that are blank, non-finite or too large.
 * buildInstallPayload writes fixed fields with fallbacks, then adds each optional device field
 * only when it is non-null. buildEventPayload adds identity fields, derived revenue, currency and
 * Google Ads consent, then the sanitized parameters, and removes the parameters block if the
 * serialized object exceeds the event byte cap. googleAdsConsentValue supplies the default consent
 * argument from the same params, and sanitizeParameters skips both consent keys so consent is not
 * sent twice. The object holds only constants and no mutable state.
 */
package com.evlalia.sdk

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

// Builds the JSON payloads for install and event reports.
internal object EvlaLiaPayloads {
    /**
     * Limits named LENGTH count UTF-16 chars and are applied with take(); limits named BYTES count
     * UTF-8 bytes; MAX_PARAMETER_COUNT counts kept entries, not entries seen.
     */
    private const val MAX_EVENT_NAME_LENGTH = 128
    private const val MAX_PARAMETER_COUNT = 64
    private const val MAX_PARAMETER_BYTES = 8 * 1024
    private const val MAX_PARAMETER_KEY_LENGTH = 128
    private const val MAX_PARAMETER_STRING_LENGTH = 2 * 1024
    private const val MAX_EVENT_PAYLOAD_BYTES = 16 * 1024
    private const val MAX_INSTALL_REFERRER_LENGTH = 4 * 1024
    private const val ZERO_AD_ID = "00000000-0000-0000-0000-000000000000"

    /**
     * Only the adUserData status is serialized, as its wireValue.
     */
    private fun GoogleAdsConsent.toJson(): JSONObject {
        return JSONObject().put("adUserData", adUserData.wireValue)
    }

    /**
     * Accepts the enum itself or a string that is trimmed and uppercased, then matched against
     * each entry's wireValue or name; any other type, or a string with no match, gives null.
     */
    private fun googleAdsConsentStatus(value: Any?): GoogleAdsConsentStatus? {
        if (value is GoogleAdsConsentStatus) {
            return value
        }
        if (value !is String) return null
        val normalized = value.trim().uppercase(Locale.US)
        return GoogleAdsConsentStatus.entries.firstOrNull { item ->
            item.wireValue == normalized || item.name == normalized
        }
    }

    /**
     * Exactly three letters after trimming, uppercased: " usd " gives "USD", while "US$" or "EURO"
     * give null; isLetter also accepts non-Latin letters.
     */
    private fun currencyValue(params: Map<String, Any?>?): String? {
        val raw = (params?.get("currency") as? String)?.trim() ?: return null
        if (raw.length != 3 || !raw.all { it.isLetter() }) return null
        return raw.uppercase(Locale.US)
    }

    /**
     * Trims before the blank check and before truncating, so "  abc  " with maxLength 2 gives
     * "ab", and whitespace-only input gives null.
     */
    private fun boundedString(value: String?, maxLength: Int): String? {
        val trimmed = value?.trim() ?: return null
        if (trimmed.isBlank()) return null
        return trimmed.take(maxLength)
    }

    /**
     * Serializes the whole object, so escapes and multi-byte characters count toward the size.
     */
    private fun encodedSize(obj: JSONObject): Int {
        return obj.toString().toByteArray(Charsets.UTF_8).size
    }

    private fun normalizeAdvertisingId(value: String?): String? {
        val trimmed = value?.trim() ?: return null
        if (trimmed.isBlank() || trimmed == ZERO_AD_ID) return null
        return trimmed
    }

    /**
     * "revenue" wins over "price", but an unparseable revenue falls through: revenue "abc" with
     * price 2 gives 2.0.
     */
    private fun revenueValue(params: Map<String, Any?>?): Double? {
        return numericValue(params?.get("revenue")) ?: numericValue(params?.get("price"))
    }

    /**
     * Numeric strings such as " 9.99 " are accepted, and any non-finite result becomes null so it
     * is never put into JSON.
     */
    private fun numericValue(value: Any?): Double? {
        val numeric =
            when (value) {
                is Number -> value.toDouble()
                is String -> value.trim().toDoubleOrNull()
                else -> null
            } ?: return null
        return if (numeric.isFinite()) numeric else null
    }

    /**
     * Build a JSON object from raw parameters, dropping unsupported value
     * types (null, non-finite numbers, non-JSON natives). Returns null when
     * nothing survives, so the `parameters` block is omitted for empty input.
     */
    private fun sanitizeParameters(params: Map<String, Any?>?): JSONObject? {
        if (params == null) return null
        val out = JSONObject()
        var totalBytes = 0
        var parameterCount = 0
        for ((rawKey, rawValue) in params) {
            // Stops once 64 entries are kept; which entries those are follows the map's iteration
            // order.
            if (parameterCount >= MAX_PARAMETER_COUNT) break
            val key = boundedString(rawKey, MAX_PARAMETER_KEY_LENGTH) ?: continue
            // Consent keys are carried by the top-level googleAdsConsent field instead.
            if (key == "googleAdsConsent" || key == "googleAdsAdUserDataConsent") continue
            val sanitizedValue =
                when (rawValue) {
                    // Inside this when, continue skips the current entry; non-finite numbers are
                    // skipped because org.json rejects NaN and infinities.
                    null -> continue
                    is Number -> if (rawValue.toDouble().isFinite()) rawValue else continue
                    is String -> rawValue.take(MAX_PARAMETER_STRING_LENGTH)
                    is Boolean -> rawValue
                    else -> continue
                }
            // The budget counts the key plus the value's toString() in UTF-8, without JSON quotes
            // or escapes: key "sku" with value "A1" costs 5 bytes.
            val nextBytes = key.toByteArray(Charsets.UTF_8).size +
                sanitizedValue.toString().toByteArray(Charsets.UTF_8).size
            // An entry that would exceed the budget is skipped, not the loop ended, so later
            // smaller entries can still fit.
            if (totalBytes + nextBytes > MAX_PARAMETER_BYTES) continue
            out.put(key, sanitizedValue)
            totalBytes += nextBytes
            parameterCount += 1
        }
        // An empty result gives null, so the caller leaves out the parameters key.
        return if (out.length() > 0) out else null
    }

    /**
     * Build the install payload. [installTimestamp] is a UTC ISO-8601 instant
     * and defaults to the current time.
     */
    fun buildInstallPayload(
        evlaliaId: String,
        deviceInfo: DeviceInfo,
        fallbackAppVersion: String,
        installTimestamp: String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(System.currentTimeMillis())),
        googleAdsConsent: GoogleAdsConsent? = null,
    ): JSONObject {
        // Falls back to the platform release string when the device info has none, and to
        // "unknown" when that is also blank.
        val osVersion = deviceInfo.osVersion
            ?: Build.VERSION.RELEASE?.takeIf { it.isNotBlank() }
            ?: "unknown"
        val obj = JSONObject()
            .put("evlaliaId", evlaliaId)
            .put("deviceModel", deviceInfo.deviceModel ?: "unknown")
            .put("locale", deviceInfo.locale ?: Locale.getDefault().toLanguageTag())
            .put("timezone", deviceInfo.timezone ?: TimeZone.getDefault().id)
            .put("osVersion", osVersion)
            .put("appVersion", deviceInfo.appVersion ?: fallbackAppVersion)
            .put("installTimestamp", installTimestamp)
        // Optional fields are added only when non-null, so missing values become absent keys
        // rather than JSON nulls.
        deviceInfo.screenWidth?.let { obj.put("screenWidth", it) }
        deviceInfo.screenHeight?.let { obj.put("screenHeight", it) }
        deviceInfo.nativeScreenWidth?.let { obj.put("nativeScreenWidth", it) }
        deviceInfo.nativeScreenHeight?.let { obj.put("nativeScreenHeight", it) }
        deviceInfo.screenScale?.let { obj.put("screenScale", it) }
        deviceInfo.hardwareConcurrency?.let { obj.put("hardwareConcurrency", it) }
        deviceInfo.processorCount?.let { obj.put("processorCount", it) }
        deviceInfo.maxTouchPoints?.let { obj.put("maxTouchPoints", it) }
        deviceInfo.memoryGb?.let { obj.put("memoryGb", it) }
        deviceInfo.lowPowerMode?.let { obj.put("lowPowerMode", it) }
        deviceInfo.batteryState?.let { obj.put("batteryState", it) }
        deviceInfo.batteryLevelBucket?.let { obj.put("batteryLevelBucket", it) }
        // An empty language list is left out, just like a null one.
        deviceInfo.preferredLanguages
            ?.takeIf { it.isNotEmpty() }
            ?.let { obj.put("preferredLanguages", JSONArray(it)) }
        deviceInfo.timezoneOffsetMinutes?.let { obj.put("timezoneOffsetMinutes", it) }
        deviceInfo.deviceManufacturer?.let { obj.put("deviceManufacturer", it) }
        deviceInfo.deviceBrand?.let { obj.put("deviceBrand", it) }
        deviceInfo.deviceProduct?.let { obj.put("deviceProduct", it) }
        deviceInfo.deviceHardware?.let { obj.put("deviceHardware", it) }
        deviceInfo.gpuVendor?.let { obj.put("gpuVendor", it) }
        deviceInfo.gpuRenderer?.let { obj.put("gpuRenderer", it) }
        deviceInfo.connectionType?.let { obj.put("connectionType", it) }
        deviceInfo.networkType?.let { obj.put("networkType", it) }
        deviceInfo.colorScheme?.let { obj.put("colorScheme", it) }
        deviceInfo.carrierName?.let { obj.put("carrierName", it) }
        deviceInfo.carrierCountryCode?.let { obj.put("carrierCountryCode", it) }
        deviceInfo.mobileCountryCode?.let { obj.put("mobileCountryCode", it) }
        deviceInfo.mobileNetworkCode?.let { obj.put("mobileNetworkCode", it) }
        deviceInfo.sdkPlatform?.let { obj.put("sdkPlatform", it) }
        deviceInfo.sdkVersion?.let { obj.put("sdkVersion", it) }
        deviceInfo.sdkWebViewUserAgent?.let { obj.put("sdkWebViewUserAgent", it) }
        // The all-zero advertising id is treated as absent.
        normalizeAdvertisingId(deviceInfo.gaid)?.let { obj.put("gaid", it) }
        // The referrer is trimmed, dropped when blank and cut to 4096 chars.
        boundedString(deviceInfo.installReferrer, MAX_INSTALL_REFERRER_LENGTH)?.let {
            obj.put("installReferrer", it)
        }
        deviceInfo.referrerClickTimestamp?.let { obj.put("referrerClickTimestamp", it) }
        deviceInfo.referrerInstallBeginTimestamp?.let {
            obj.put("referrerInstallBeginTimestamp", it)
        }
        googleAdsConsent?.let { obj.put("googleAdsConsent", it.toJson()) }
        return obj
    }

    /**
     * Build the event payload. Parameters whose value type cannot be
     * represented are dropped by [sanitizeParameters]; the whole `parameters`
     * block is dropped when the payload grows too large.
     */
    fun buildEventPayload(
        evlaliaId: String,
        eventId: String,
        eventType: String,
        name: String?,
        params: Map<String, Any?>?,
        timestamp: Long,
        googleAdsConsent: GoogleAdsConsent? = googleAdsConsentValue(params),
    ): JSONObject {
        // Identity fields are written first and are never removed by the size check below.
        val obj = JSONObject()
            .put("evlaliaId", evlaliaId)
            .put("eventId", eventId)
            .put("eventType", eventType)
            .put("timestamp", timestamp)
        // Trimmed, omitted when blank, and cut to 128 chars.
        boundedString(name, MAX_EVENT_NAME_LENGTH)?.let { obj.put("eventName", it) }
        // Revenue and currency are copied to top level but stay in params, so sanitizeParameters
        // may repeat them under parameters.
        revenueValue(params)?.let { obj.put("revenue", it) }
        currencyValue(params)?.let { obj.put("currency", it) }
        if (googleAdsConsent != null) {
            obj.put("googleAdsConsent", googleAdsConsent.toJson())
        }
        // Parameters are added last because they are the only part dropped when the payload is too
        // large.
        sanitizeParameters(params)?.let { obj.put("parameters", it) }

        // Only parameters are removed; the remaining fields are returned unchanged whatever their
        // size.
        if (encodedSize(obj) > MAX_EVENT_PAYLOAD_BYTES) {
            obj.remove("parameters")
        }

        return obj
    }

    fun googleAdsConsentValue(params: Map<String, Any?>?): GoogleAdsConsent? {
        // A nested googleAdsConsent value takes precedence, whether it is a GoogleAdsConsent, a
        // Map or a JSONObject holding adUserData.
        when (val nestedValue = params?.get("googleAdsConsent")) {
            is GoogleAdsConsent -> return nestedValue
            is Map<*, *> -> googleAdsConsentStatus(nestedValue["adUserData"])?.let {
                return GoogleAdsConsent(it)
            }
            is JSONObject -> googleAdsConsentStatus(nestedValue.opt("adUserData"))?.let {
                return GoogleAdsConsent(it)
            }
        }
        // Reached when the nested value is absent or unreadable; the flat key is then parsed the
        // same way, and null results when neither yields a status.
        return googleAdsConsentStatus(params?.get("googleAdsAdUserDataConsent"))?.let {
            GoogleAdsConsent(it)
        }
    }
}
