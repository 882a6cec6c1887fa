/*
 * Tests the public calls beyond configure and sendEvent: customer user ids, refreshing
 * attribution, test events and the debug overlay toast. offMainThread runs a blocking call on a
 * new thread and joins it, since sendTestEvent is expected to fail on the main thread.
 */
package com.evlalia.sdk

import android.os.Looper
import app.sdk.internal.UrlConnectionHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SdkCallsTest : SdkTestSupport() {
    /**
     * join makes the worker's write to result visible here; result!! assumes block gave a non-null
     * value.
     */
    private fun <T> offMainThread(block: () -> T): T {
        var result: T? = null
        thread { result = block() }.join()
        return result!!
    }

    @Test
    fun customerUserIdsReachTheServerAndBlankOnesAreIgnored() {
        val sdk = newSdk()
        val id = configureRegistered(sdk, config(customerUserId = " from-config "))
        // The configured value " from-config " is trimmed before it is sent.
        assertEquals("from-config", server.customerUserIds[id])

        sdk.setCustomerUserId("user-7")
        waitUntil { server.customerUserIds[id] == "user-7" }
        // The stored customer user id is expected to be removed once the server holds it.
        waitUntil { !preferences.contains("@evlalia:customer_user_id") }
        sdk.setCustomerUserId("   ")
        // A blank id is ignored, so nothing is stored again.
        assertFalse(preferences.contains("@evlalia:customer_user_id"))
    }

    @Test
    fun refreshAttributionFollowsTheServer() {
        val sdk = newSdk()
        val id = configureRegistered(sdk)
        assertEquals("news", sdk.getAttributionParams()["mediaSource"])
        // The same install registered again with another referrer replaces its attribution.
        UrlConnectionHttpClient().request(
            "POST", server.baseUrl, "/v1/sdk/install", API_KEY,
            JSONObject().put("evlaliaId", id).put("installReferrer", "utm_source=tv&utm_campaign=winter")
        )

        // refreshAttribution must return the server's new source, tv, and update both attribution
        // and getAttributionParams.
        assertEquals("tv", sdk.refreshAttribution()!!.source)
        assertEquals("tv", sdk.attribution!!.utmSource)
        assertEquals("tv", sdk.getAttributionParams()["mediaSource"])
        // getAttributionParams reports source as mediaSource and utmCampaign as campaign.
        assertEquals("winter", sdk.getAttributionParams()["campaign"])
    }

    @Test
    fun sendTestEventNeedsConfigureAndAWorkerThread() {
        val sdk = newSdk()
        assertEquals("SDK not configured. Call configure() first.", offMainThread { sdk.sendTestEvent() }.message)
        configureRegistered(sdk)
        // On the main thread the call is expected to return a failed result rather than block.
        assertFalse(sdk.sendTestEvent().success)

        assertTrue(offMainThread { sdk.sendTestEvent() }.success)
        assertEquals(1, server.testEvents.size)
        var onMainThread = false
        var asyncResult: TestEventResult? = null
        sdk.sendTestEventAsync {
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            asyncResult = it
        }
        waitUntil { asyncResult != null }
        assertTrue(asyncResult!!.success)
        // The async callback is expected on the main looper, whose queue waitUntil runs by idling
        // it.
        assertTrue(onMainThread)
    }

    @Test
    fun showDebugOverlayToastsTheStateOnlyInDebugMode() {
        val sdk = newSdk()
        sdk.configure(config())
        // Without isDebug, showDebugOverlay returns false and shows nothing.
        assertFalse(sdk.showDebugOverlay())

        // Configuring the same instance again with isDebug turns debug mode on.
        val id = configureRegistered(sdk, config(isDebug = true))
        assertTrue(sdk.showDebugOverlay())
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        val text = ShadowToast.getTextOfLatestToast()
        assertTrue(text, "initialized=true" in text && "evlaliaId=$id" in text && "source=news" in text)
    }
}
