/*
 * Tests event delivery end to end: batch payload fields and consent, the limit on events sent
 * before configure, flushing on process stop, dropping a batch after a non-retryable 4xx, and
 * registering again when the server has lost the install. Events are checked as they arrive at the
 * test server or as they sit in the stored queue that queuedEvents reads.
 */
package com.evlalia.sdk

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class EventsTest : SdkTestSupport() {
    @Test
    fun eventsAreDeliveredInABatchWithTheirPayload() {
        val sdk = newSdk()
        // Consent GRANTED in the config applies to every event, but the purchase's own
        // googleAdsAdUserDataConsent parameter is expected to override it and be taken out of
        // parameters.
        val id = configureRegistered(
            sdk,
            config(googleAdsConsent = GoogleAdsConsent(GoogleAdsConsentStatus.GRANTED))
        )
        sdk.sendEvent(
            EvlaLiaEventType.PURCHASE,
            "premium",
            mapOf("revenue" to 4.99, "currency" to " eur ", "sku" to "p1", "googleAdsAdUserDataConsent" to "denied")
        )
        // The marker is sent after the purchase and awaited, so once it has arrived the purchase
        // is expected to be there too.
        sendMarker(sdk)

        val purchase = eventsNamed("purchase").single()
        assertEquals(id, purchase.getString("evlaliaId"))
        assertEquals("premium", purchase.getString("eventName"))
        assertEquals(4.99, purchase.getDouble("revenue"), 0.0)
        // The currency " eur " is expected trimmed and upper-cased to EUR.
        assertEquals("EUR", purchase.getString("currency"))
        assertEquals("p1", purchase.getJSONObject("parameters").getString("sku"))
        assertFalse(purchase.getJSONObject("parameters").has("googleAdsAdUserDataConsent"))
        assertEquals("DENIED", purchase.getJSONObject("googleAdsConsent").getString("adUserData"))
        val marker = eventsNamed("custom").single()
        assertEquals("GRANTED", marker.getJSONObject("googleAdsConsent").getString("adUserData"))
    }

    @Test
    fun onlyTheNewest16EventsSentBeforeConfigureAreDeliveredAfterIt() {
        val sdk = newSdk()
        // 18 events before configure: early_0 and early_1 are expected to be dropped, leaving the
        // newest 16, early_2 to early_17.
        repeat(18) { sdk.sendEvent(EvlaLiaEventType.CUSTOM, "early_$it") }
        sdk.configure(config())
        waitUntil { eventsNamed("custom").size >= 16 }
        val names = eventsNamed("custom").map { it.getString("eventName") }.toSet()
        assertEquals((2 until 18).map { "early_$it" }.toSet(), names)
    }

    @Test
    fun theLifecycleStopFlushesEventsHeldWhileTheServerWasDown() {
        val sdk = newSdk()
        configureRegistered(sdk)
        // ON_START comes first so that the later ON_STOP is a real transition of the process
        // lifecycle.
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()
        sdk.sendEvent(EvlaLiaEventType.CUSTOM, "held")
        waitUntil { "held" in queuedEvents() }
        // The failed send has scheduled its first retry at least a second away.
        Thread.sleep(200)

        server.start(port)
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // 600 ms is shorter than the pending retry delay, so only the flush on ON_STOP can deliver
        // the event in time.
        waitUntil(timeoutMillis = 600) { server.events.any { it.optString("eventName") == "held" } }
    }

    @Test
    fun aNonRetryable4xxDropsTheBatch() {
        val sdk = newSdk()
        configureRegistered(sdk)
        // Same key, so the registration stays; the batch path answers 404 not_found there.
        sdk.configure(config(apiUrl = server.baseUrl + "/gone"))
        sdk.sendEvent(EvlaLiaEventType.CUSTOM, "dropped")
        waitUntil { "dropped" in queuedEvents() }
        // The event first enters the queue and then leaves it without being delivered, which is
        // the drop.
        waitUntil { "dropped" !in queuedEvents() }

        // Back on the working URL, the marker arrives and "dropped" does not, so the batch was not
        // just held for a retry.
        sdk.configure(config())
        sendMarker(sdk)
        assertTrue(server.events.none { it.optString("eventName") == "dropped" })
    }

    @Test
    fun installNotFoundRegistersAgainAndResendsTheBatch() {
        val sdk = newSdk()
        val id = configureRegistered(sdk)
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()
        // A server that has lost the install.
        server = ApiServer(API_KEY).start(port)
        // The empty server answers the batch with 404 install_not_found; the marker only arrives
        // if the SDK registers the same id again and resends.
        sendMarker(sdk)
        // The registration made again keeps the old id.
        assertTrue(server.installs.containsKey(id))
    }
}
