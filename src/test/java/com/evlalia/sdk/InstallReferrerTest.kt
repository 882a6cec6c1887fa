/*
 * Tests install registration when no referrer can be read: with no Play Store set up, and with its
 * referrer service refusing to bind, registration must still happen, without installReferrer and
 * attributed as organic.
 */
package com.evlalia.sdk

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PlayStoreStandIn

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest : SdkTestSupport() {
    /**
     * Turns off the Play Store setup in SdkTestSupport, so each test decides whether it has one.
     */
    override val withPlayStore = false

    private fun registeredInstallWithoutReferrer(timeoutMillis: Long) {
        val sdk = newSdk()
        sdk.configure(config())
        waitUntil(timeoutMillis) { sdk.attribution != null }
        assertFalse(server.installs.getValue(sdk.evlaLiaId!!).has("installReferrer"))
        assertEquals("organic", sdk.attribution!!.source)
    }

    @Test
    fun withoutAPlayStoreTheInstallRegistersAtOnce() {
        registeredInstallWithoutReferrer(timeoutMillis = 10_000)
    }

    @Test
    fun whileTheReferrerServiceFailsRegistrationWaitsFiveDeferrals() {
        PlayStoreStandIn.install(application, REFERRER, CLICK_SECONDS, INSTALL_BEGIN_SECONDS)
        // bindService to this component returns false, so the referrer client fails even though
        // the Play Store is set up.
        shadowOf(application).declareComponentUnbindable(
            ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        )
        val started = System.currentTimeMillis()
        // The five deferrals back off for 31 to 39 seconds in all.
        registeredInstallWithoutReferrer(timeoutMillis = 60_000)
        assertTrue(System.currentTimeMillis() - started >= 31_000)
    }
}
