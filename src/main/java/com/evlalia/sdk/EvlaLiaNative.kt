/*
 * Builds one DeviceInfo snapshot from display metrics, Build fields, battery, network, carrier,
 * GPU, memory, locale, theme and app version, with most probes wrapped so that a failure or
 * missing permission gives null fields instead of an exception. When advertising data is requested
 * off the main thread, it also resolves the Play install referrer. It reads the referrer from a
 * private SharedPreferences cache first, and only otherwise connects InstallReferrerClient and
 * waits up to two seconds on a latch shared with InstallReferrerCallback. cacheReferrer,
 * isInstallReferrerResolved and clearCachedInstallReferrer manage that cache, which holds a
 * checked flag and three string entries.
 */
package com.evlalia.sdk

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import app.sdk.internal.BatterySnapshot
import app.sdk.internal.CarrierSnapshot
import app.sdk.internal.GpuSnapshot
import app.sdk.internal.InstallReferrerCallback
import app.sdk.internal.InstallReferrerInfo
import app.sdk.internal.NetworkSnapshot
import com.android.installreferrer.api.InstallReferrerClient
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil

/**
 * Every probe reads fresh from the system on each call; the only state kept between calls is the
 * referrer cache in preferences.
 */
@Suppress("DEPRECATION")
internal class EvlaLiaNative(
    private val context: Context
) {
    /**
     * includeAdvertisingId gates both the GAID and the install referrer, and with false both stay
     * null. With true, this may block for about two seconds on a background thread the first time,
     * so it should not be called where a stall matters.
     */
    @JvmOverloads
    fun getDeviceInfo(includeAdvertisingId: Boolean = false): DeviceInfo {
        val metrics = context.resources.displayMetrics
        // The referrer is skipped on the main thread because the latch wait below would block it.
        val refInfo = if (includeAdvertisingId && Looper.myLooper() != Looper.getMainLooper()) {
            val isResolved = preferences.getBoolean(referrerCheckedKey, false)
            // Stored values are trusted only once the checked flag is set; a set flag with all
            // three entries absent still yields null here.
            val cachedReferrer = if (isResolved) {
                val referrer = preferences.getString(referrerKey, null)
                val clickTimestamp = preferences.getString(referrerClickTimestampKey, null)
                val installBeginTimestamp = preferences.getString(referrerInstallBeginTimestampKey, null)
                if (referrer != null || clickTimestamp != null || installBeginTimestamp != null) {
                    InstallReferrerInfo(referrer, clickTimestamp, installBeginTimestamp)
                } else {
                    null
                }
            } else {
                null
            }
            // A live fetch happens only while the checked flag is false, so a lookup that was
            // marked checked but found nothing is never retried until clearCachedInstallReferrer
            // runs.
            cachedReferrer ?: if (preferences.getBoolean(referrerCheckedKey, false)) {
                null
            } else {
                // The lock, the handled flag and the result slot are handed to
                // InstallReferrerCallback together with the latch, so the timeout branch below can
                // check under the same lock whether a result was already recorded.
                val latch = CountDownLatch(1)
                val client = InstallReferrerClient.newBuilder(context).build()
                val syncLock = Any()
                val callbackHandled = AtomicBoolean()
                val fetchedReferrer = AtomicReference<InstallReferrerInfo?>()

                runCatching {
                    client.startConnection(
                        InstallReferrerCallback(syncLock, callbackHandled, fetchedReferrer, this, latch, client)
                    )
                    // await returns false after 2000 ms without a count-down, which sends control
                    // to the direct-read path.
                    if (!latch.await(2000, TimeUnit.MILLISECONDS)) {
                        // No callback in time: read the referrer directly if the client is already connected
                        synchronized(syncLock) {
                            // This runs only if nothing has marked the lookup handled yet; setting
                            // the flag afterwards records that this path wrote the result.
                            if (!callbackHandled.get()) {
                                fetchedReferrer.set(runCatching {
                                    // A client that never finished connecting gives null rather
                                    // than throwing from installReferrer.
                                    if (!client.isReady) {
                                        null
                                    } else {
                                        val details = client.installReferrer
                                        // Both timestamps go through secondsToIso, so zero or
                                        // negative seconds become null fields.
                                        InstallReferrerInfo(
                                            details.installReferrer,
                                            secondsToIso(details.referrerClickTimestampSeconds),
                                            secondsToIso(details.installBeginTimestampSeconds)
                                        )
                                    }
                                }.getOrNull())
                                // On the timeout path the checked flag is set only when a referrer
                                // was read.
                                fetchedReferrer.get()?.let { cacheReferrer(it, markChecked = true) }
                                callbackHandled.set(true)
                            }
                        }
                    }
                }.onFailure {
                    // Any exception from startConnection or the wait still marks the lookup
                    // handled, and fetchedReferrer keeps whatever it held, possibly null.
                    synchronized(syncLock) {
                        if (!callbackHandled.get()) {
                            callbackHandled.set(true)
                        }
                    }
                }

                // The connection is ended on every path, ignoring its own failures, and the result
                // slot is returned as it stands.
                runCatching { client.endConnection() }
                fetchedReferrer.get()
            }
        } else {
            null
        }

        val battery = getBatteryInfo()
        val network = getNetworkInfo()
        val carrier = getCarrierInfo()
        val gpu = getGpuInfo()
        // A non-positive processor count is reported as null for both core fields.
        val cpuCores = Runtime.getRuntime().availableProcessors().takeIf { it > 0 }

        // Screen sizes come from the current displayMetrics. The three referrer fields are null
        // whenever refInfo is null, and gaid is queried only when includeAdvertisingId is true.
        return DeviceInfo(
            deviceModel = Build.MODEL,
            screenWidth = metrics.widthPixels,
            screenHeight = metrics.heightPixels,
            nativeScreenWidth = metrics.widthPixels,
            nativeScreenHeight = metrics.heightPixels,
            screenScale = metrics.density.toDouble(),
            hardwareConcurrency = cpuCores,
            processorCount = cpuCores,
            maxTouchPoints = if (context.packageManager?.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) == true) 5 else null,
            memoryGb = getDeviceMemoryGb(),
            lowPowerMode = getBatterySaver(),
            batteryState = battery.state,
            batteryLevelBucket = battery.levelBucket,
            preferredLanguages = getLanguages(),
            timezoneOffsetMinutes = getTimezoneOffsetMinutes(),
            deviceManufacturer = Build.MANUFACTURER,
            deviceBrand = Build.BRAND,
            deviceProduct = Build.PRODUCT,
            deviceHardware = Build.HARDWARE,
            gpuVendor = gpu.vendor,
            gpuRenderer = gpu.renderer,
            connectionType = network.connectionType,
            networkType = network.networkType,
            colorScheme = getColorScheme(),
            carrierName = carrier.name,
            carrierCountryCode = carrier.countryCode,
            mobileCountryCode = carrier.mobileCountryCode,
            mobileNetworkCode = carrier.mobileNetworkCode,
            sdkPlatform = "android",
            sdkVersion = "1.1.4",
            sdkWebViewUserAgent = getUserAgent(),
            locale = getLocale(),
            timezone = getTimezone(),
            osVersion = getPlatformVersion(),
            appVersion = appVersion(),
            gaid = if (includeAdvertisingId) getAdvertisingId() else null,
            installReferrer = refInfo?.referrer,
            referrerClickTimestamp = refInfo?.clickTimestamp,
            referrerInstallBeginTimestamp = refInfo?.installBeginTimestamp
        )
    }

    fun getAdServicesToken(): String? {
        return null
    }

    fun requestTrackingAuthorization(): Boolean = true

    /**
     * Property initializers run during construction, so these fields are ready before any method
     * above can be called even though they are declared after it.
     */
    private val preferences = context.getSharedPreferences("com.evlalia", Context.MODE_PRIVATE)
    /**
     * The checked flag separates "looked up, nothing found" from "never looked up", which is what
     * stops repeated referrer connections.
     */
    private val referrerCheckedKey = "@evlalia:install_referrer_checked"
    private val referrerKey = "@evlalia:install_referrer"
    private val referrerClickTimestampKey = "@evlalia:install_referrer_click_timestamp"
    private val referrerInstallBeginTimestampKey = "@evlalia:install_referrer_install_begin_timestamp"

    /**
     * commit writes synchronously, so the next getDeviceInfo call with advertising data starts a
     * fresh referrer lookup.
     */
    internal fun clearCachedInstallReferrer() {
        preferences.edit()
            .remove(referrerCheckedKey)
            .remove(referrerKey)
            .remove(referrerClickTimestampKey)
            .remove(referrerInstallBeginTimestampKey)
            .commit()
    }

    internal fun isInstallReferrerResolved(): Boolean {
        return preferences.getBoolean(referrerCheckedKey, false)
    }

    /**
     * markChecked false leaves an existing flag untouched rather than clearing it. A null info
     * removes all three values, and a null field in a non-null info removes just its key, so the
     * stored values always mirror the last info given.
     */
    internal fun cacheReferrer(info: InstallReferrerInfo?, markChecked: Boolean) {
        val editor = preferences.edit()
        if (markChecked) {
            editor.putBoolean(referrerCheckedKey, true)
        }
        if (info == null) {
            editor.remove(referrerKey)
            editor.remove(referrerClickTimestampKey)
            editor.remove(referrerInstallBeginTimestampKey)
        } else {
            info.referrer?.let { editor.putString(referrerKey, it) } ?: editor.remove(referrerKey)
            info.clickTimestamp?.let { editor.putString(referrerClickTimestampKey, it) }
                ?: editor.remove(referrerClickTimestampKey)
            info.installBeginTimestamp?.let { editor.putString(referrerInstallBeginTimestampKey, it) }
                ?: editor.remove(referrerInstallBeginTimestampKey)
        }
        editor.commit()
    }

    /**
     * Seconds of zero or less give null. Other values are converted to milliseconds and formatted
     * in UTC with a literal Z, so the millisecond part is always ".000".
     */
    internal fun secondsToIso(seconds: Long): String? {
        if (seconds <= 0L) return null
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(TimeUnit.SECONDS.toMillis(seconds)))
    }

    private fun getBatteryInfo(): BatterySnapshot {
        return runCatching {
            // Registering a null receiver only returns the last sticky battery intent and
            // registers nothing; a null intent leaves every extra at -1.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // NOT_CHARGING is reported like DISCHARGING as "unplugged", and unknown or missing
            // status gives null.
            val state = when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                BatteryManager.BATTERY_STATUS_DISCHARGING,
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
                BatteryManager.BATTERY_STATUS_FULL -> "full"
                else -> null
            }
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Reported as a 10 % bucket, e.g. "40-49"
            val levelRange = if (level >= 0 && scale > 0) {
                // Example: level 47 of scale 100 gives 47%, bucket 40, "40-49"; level 3 of scale 5
                // gives "60-69"; a full level gives bucket 100 and "100-100" because the upper
                // bound is capped.
                val bucket = ((level.toDouble() / scale * 100.0).toInt().coerceIn(0, 100) / 10 * 10).coerceIn(0, 100)
                "$bucket-${(bucket + 9).coerceAtMost(100)}"
            } else {
                null
            }
            BatterySnapshot(state, levelRange)
        }.getOrDefault(BatterySnapshot(null, null))
    }

    private fun getNetworkInfo(): NetworkSnapshot {
        // Without ACCESS_NETWORK_STATE both fields are null and ConnectivityManager is never
        // touched.
        if (!hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
            return NetworkSnapshot(null, null)
        }
        return runCatching {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return@runCatching NetworkSnapshot(null, null)
            val network = manager.activeNetwork ?: return@runCatching NetworkSnapshot(null, null)
            val capabilities = manager.getNetworkCapabilities(network)
                ?: return@runCatching NetworkSnapshot(null, null)
            // The order decides ties: a network with both Wi-Fi and cellular transports reports
            // "wifi", and VPN is reached only when none of the first three transports is present.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkSnapshot("wifi", "wifi")
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    NetworkSnapshot("cellular", getCellularGeneration())
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                    NetworkSnapshot("ethernet", "ethernet")
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkSnapshot("vpn", "vpn")
                else -> NetworkSnapshot("other", null)
            }
        }.getOrDefault(NetworkSnapshot(null, null))
    }

    /**
     * Requires READ_PHONE_STATE; any network type code not listed below gives null.
     */
    private fun getCellularGeneration(): String? {
        if (!hasPermission("android.permission.READ_PHONE_STATE")) {
            return null
        }
        return runCatching {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            manager?.let {
                // TelephonyManager.NETWORK_TYPE_* codes grouped by generation
                when (it.networkType) {
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN -> "2g"
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPAP -> "3g"
                    TelephonyManager.NETWORK_TYPE_LTE -> "4g"
                    TelephonyManager.NETWORK_TYPE_NR -> "5g"
                    else -> null
                }
            }
        }.getOrNull()
    }

    private fun getCarrierInfo(): CarrierSnapshot {
        return runCatching {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return@runCatching CarrierSnapshot(null, null, null, null)
            // MCC (3 digits) followed by MNC
            val operator = manager.networkOperator?.takeIf { it.length >= 5 && it.all { ch -> ch.isDigit() } }
            // Blank operator names and country codes are reported as null.
            val name = manager.networkOperatorName?.trim()?.takeIf { it.isNotEmpty() }
            val countryCode = manager.networkCountryIso?.trim()?.takeIf { it.isNotEmpty() }
            CarrierSnapshot(name, countryCode, operator?.take(3), operator?.drop(3))
        }.getOrDefault(CarrierSnapshot(null, null, null, null))
    }

    private fun getGpuInfo(): GpuSnapshot {
        // The EGL probe is skipped on the main thread, and both GPU strings are null there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return GpuSnapshot(null, null)
        }
        return runCatching {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (display == EGL14.EGL_NO_DISPLAY) {
                return@runCatching GpuSnapshot(null, null)
            }
            val version = IntArray(2)
            // eglInitialize writes the major and minor version into version[0] and version[1];
            // failure aborts before any config is chosen.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                return@runCatching GpuSnapshot(null, null)
            }
            val configAttributes = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_NONE
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            // At most one ES2 config with 8-bit red, green and blue is requested, and the display
            // is terminated before giving up.
            if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, IntArray(1), 0)) {
                EGL14.eglTerminate(display)
                return@runCatching GpuSnapshot(null, null)
            }
            val eglContext = EGL14.eglCreateContext(
                display, configs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
            )
            // 1x1 offscreen surface, only needed to make the context current
            val surface = EGL14.eglCreatePbufferSurface(
                display, configs[0],
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0
            )
            // glGetString needs a current context, which is why a context and a throwaway surface
            // are created at all. Any exception from here on falls to the default
            // GpuSnapshot(null, null).
            EGL14.eglMakeCurrent(display, surface, surface, eglContext)
            val gpu = GpuSnapshot(GLES20.glGetString(GLES20.GL_VENDOR), GLES20.glGetString(GLES20.GL_RENDERER))
            // The context is released before the surface and the context are destroyed, and then
            // the display is terminated.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, eglContext)
            EGL14.eglTerminate(display)
            gpu
        }.getOrDefault(GpuSnapshot(null, null))
    }

    private fun getDeviceMemoryGb(): Int? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        return runCatching {
            manager?.getMemoryInfo(memoryInfo)
            // Example: a totalMem of 3,000,000,000 divides to about 2.79 and rounds up to 3; any
            // positive value reports at least 1. A missing ActivityManager leaves totalMem at 0,
            // which gives null.
            memoryInfo.totalMem.takeIf { it > 0L }?.let { ceil(it / 1.073741824E9).toInt().coerceAtLeast(1) }
        }.getOrNull()
    }

    /**
     * Null when PowerManager is unavailable or the call throws.
     */
    private fun getBatterySaver(): Boolean? {
        return runCatching {
            (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode
        }.getOrNull()
    }

    private fun getLanguages(): List<String> {
        // From API 24 every configured locale is listed in order, and below that only the primary
        // one. Tags are then trimmed, blanks dropped and duplicates removed keeping the first, and
        // at most 20 are kept.
        val tags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = context.resources.configuration.locales
            (0 until locales.size()).mapNotNull { locales[it]?.toLanguageTag() }
        } else {
            @Suppress("DEPRECATION")
            listOf(context.resources.configuration.locale.toLanguageTag())
        }
        return tags
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(20)
    }

    /**
     * Integer division truncates toward zero, so UTC-03:30 gives -210.
     */
    private fun getTimezoneOffsetMinutes(): Int {
        // The zone's offset now, daylight saving included. For example, UTC+05:30 gives 330.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
    }

    /**
     * Any exception from the permission check counts as not granted.
     */
    private fun hasPermission(permission: String): Boolean {
        return runCatching {
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
    }

    private fun getLocale(): String = Locale.getDefault().toLanguageTag()

    private fun getTimezone(): String? = TimeZone.getDefault().id

    private fun getColorScheme(): String? {
        // An undefined night mode gives null rather than a default theme.
        return when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> "dark"
            Configuration.UI_MODE_NIGHT_NO -> "light"
            else -> null
        }
    }

    private fun getPlatformVersion(): String? = Build.VERSION.RELEASE

    /**
     * API 33 and up use the PackageInfoFlags overload. A null versionName or any failure yields
     * "unknown".
     */
    fun appVersion(): String {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }.versionName ?: "unknown"
        }.getOrDefault("unknown")
    }

    @Suppress("DEPRECATION")
    private fun getUserAgent(): String? {
        return runCatching {
            // A blank or failing user-agent lookup gives null.
            WebSettings.getDefaultUserAgent(context)?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    private fun getAdvertisingId(): String? {
        // AdvertisingIdClient blocks, so the main thread gets null without calling it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null
        }
        return runCatching {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // runCatching is inline, so this return leaves getAdvertisingId itself with null when
            // limit-ad-tracking is on.
            if (info.isLimitAdTrackingEnabled) return null
            val adId = info.id?.trim()
            // A blank ID, or one equal to ZERO_AD_ID, is reported as null.
            if (adId.isNullOrBlank() || adId == ZERO_AD_ID) null else adId
        }.getOrNull()
    }

    private companion object {
        const val ZERO_AD_ID = "00000000-0000-0000-0000-000000000000"
    }
}
