/*
 * Stand-in for the Play Store under Robolectric: registers package com.android.vending with the
 * install referrer service that the installreferrer library binds, and answers that library's
 * call with the referrer and timestamps its caller gave.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

/**
 * Registers the package at the accepted version with a service for the bind action, then routes
 * that bind to a binder whose call ignores its request and always returns install's three
 * arguments.
 */
object PlayStoreStandIn {
    private const val PACKAGE = "com.android.vending"
    private const val ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
    private const val SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
    /** The lowest Play Store version that the installreferrer library accepts. */
    private const val VERSION_CODE = 80837300

    fun install(
        application: Application,
        referrer: String,
        clickTimestampSeconds: Long,
        installBeginTimestampSeconds: Long
    ) {
        val component = ComponentName(PACKAGE, SERVICE)
        val packageManager = shadowOf(application.packageManager)
        @Suppress("DEPRECATION")
        packageManager.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            versionCode = VERSION_CODE
            longVersionCode = VERSION_CODE.toLong()
        })
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter(ACTION))
        val binder = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", clickTimestampSeconds)
                putLong("install_begin_timestamp_seconds", installBeginTimestampSeconds)
            }
        }
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            Intent(ACTION).setComponent(component),
            component,
            binder
        )
    }
}
