/*
 * Holds one immutable snapshot of device, display, hardware, locale, network, carrier, SDK,
 * advertising-ID and install-referrer attributes, with timestamps and battery level kept as
 * strings.
 */
package com.evlalia.sdk

/**
 * Every property is nullable and defaults to null, so callers can fill only the fields they know
 * by named arguments and leave the rest null. Being a data class, it compares, hashes and prints
 * by all these fields, and copy(lowPowerMode = true) returns a new instance that differs only in
 * that field.
 */
data class DeviceInfo(
    val deviceModel: String? = null,
    val screenWidth: Int? = null,
    val screenHeight: Int? = null,
    val nativeScreenWidth: Int? = null,
    val nativeScreenHeight: Int? = null,
    val screenScale: Double? = null,
    val hardwareConcurrency: Int? = null,
    val processorCount: Int? = null,
    val maxTouchPoints: Int? = null,
    val memoryGb: Int? = null,
    val lowPowerMode: Boolean? = null,
    val batteryState: String? = null,
    val batteryLevelBucket: String? = null,
    val preferredLanguages: List<String>? = null,
    val timezoneOffsetMinutes: Int? = null,
    val deviceManufacturer: String? = null,
    val deviceBrand: String? = null,
    val deviceProduct: String? = null,
    val deviceHardware: String? = null,
    val gpuVendor: String? = null,
    val gpuRenderer: String? = null,
    val connectionType: String? = null,
    val networkType: String? = null,
    val colorScheme: String? = null,
    val carrierName: String? = null,
    val carrierCountryCode: String? = null,
    val mobileCountryCode: String? = null,
    val mobileNetworkCode: String? = null,
    val sdkPlatform: String? = null,
    val sdkVersion: String? = null,
    val sdkWebViewUserAgent: String? = null,
    val locale: String? = null,
    val timezone: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val gaid: String? = null,
    val installReferrer: String? = null,
    val referrerClickTimestamp: String? = null,
    val referrerInstallBeginTimestamp: String? = null
)
