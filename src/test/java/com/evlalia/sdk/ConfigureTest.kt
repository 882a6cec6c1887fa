/*
 * Tests configure and the instance state around it against the test server: one shared instance,
 * install registration with device and referrer fields, state restored by a new instance, and what
 * happens when the API key changes, is rejected, or the data is cleared. Each test builds its own
 * EvlaLia through newSdk from SdkTestSupport, which starts a fresh server per test and destroys
 * the instances afterwards. Results arrive asynchronously, so they are awaited with waitUntil or
 * drainExecutor rather than read right after the call.
 */
package com.evlalia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ApiServer
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ConfigureTest : SdkTestSupport() {
    @Test
    fun sharedGivesOneInstance() {
        val sdk = track(EvlaLia.shared(application))
        // The same instance is expected even for another Context of the application, here its base
        // context.
        assertSame(sdk, EvlaLia.shared(application.baseContext))
    }

    @Test
    fun configureRegistersTheInstallAndANewInstanceRestoresItsState() {
        // One of the two zones is always on daylight saving time; its offset now includes it.
        val zone = listOf("Europe/Berlin", "Australia/Sydney").map(TimeZone::getTimeZone)
            .first { it.inDaylightTime(Date()) }
        // The default zone is process-wide, so it is restored in finally even when configure or
        // the wait fails, leaving other tests unaffected.
        val defaultZone = TimeZone.getDefault()
        TimeZone.setDefault(zone)
        val sdk = newSdk()
        val config = config()
        val id = try {
            sdk.configure(config)
            assertTrue(sdk.isInitialized)
            waitUntil { sdk.attribution != null }
            sdk.evlaLiaId!!
        } finally {
            TimeZone.setDefault(defaultZone)
        }

        val install = server.installs.getValue(id)
        assertEquals("android", install.getString("sdkPlatform"))
        assertEquals("robolectric", install.getString("deviceModel"))
        assertTrue(install.has("screenWidth"))
        // getOffset includes daylight saving; Europe/Berlin in summer gives 7,200,000 ms / 60,000
        // = 120 minutes, which the payload must match.
        assertEquals(zone.getOffset(System.currentTimeMillis()) / 60_000, install.getInt("timezoneOffsetMinutes"))
        assertEquals(REFERRER, install.getString("installReferrer"))
        // The click time, CLICK_SECONDS, is expected as a UTC ISO-8601 string with milliseconds;
        // install begin follows 60 seconds later.
        assertEquals("2023-11-14T22:13:20.000Z", install.getString("referrerClickTimestamp"))
        assertEquals("2023-11-14T22:14:20.000Z", install.getString("referrerInstallBeginTimestamp"))
        assertEquals("news", sdk.attribution!!.source)
        assertEquals("spring", sdk.attribution!!.utmCampaign)

        // With the server stopped, the restored instance can only get its id and attribution from
        // what the first instance stored locally.
        server.stop()
        val restored = newSdk()
        restored.configure(config)
        assertEquals(id, restored.evlaLiaId)
        assertEquals(sdk.attribution, restored.attribution)
    }

    @Test
    fun anotherApiKeyClearsTheKeysStateButKeepsTheId() {
        val sdk = newSdk()
        val id = configureRegistered(sdk)
        // With the server down the send fails, so the event stays in the stored queue that
        // queuedEvents reads.
        server.stop()
        sdk.sendEvent(EvlaLiaEventType.CUSTOM, "queued_for_old_key")
        waitUntil { "queued_for_old_key" in queuedEvents() }

        val other = ApiServer("other-key").start()
        try {
            sdk.configure(config(apiKey = "other-key", apiUrl = other.baseUrl))
            assertEquals(id, sdk.evlaLiaId)
            waitUntil { other.installs.containsKey(id) }
            sdk.sendEvent(EvlaLiaEventType.CUSTOM, "marker")
            waitUntil { other.events.any { it.optString("eventName") == "marker" } }
            // The id carries over to the new key, but an event queued under the old key must not
            // reach the new key's server.
            assertFalse(other.events.any { it.optString("eventName") == "queued_for_old_key" })
        } finally {
            other.stop()
        }
    }

    @Test
    fun aRejectedKeyStaysDisabledOnReconfigure() {
        val sdk = newSdk()
        sdk.configure(config(apiKey = "bad-key"))
        // The test server answers 401 to any key but its own, which the test expects to disable
        // the SDK.
        waitUntil { sdk.isSdkDisabled() }

        val again = newSdk()
        again.configure(config(apiKey = "bad-key"))
        // The disabled state must outlast the instance: a fresh one with the same rejected key
        // neither initializes nor gets an id.
        assertFalse(again.isInitialized)
        assertNull(again.evlaLiaId)
        assertTrue(again.isSdkDisabled())
    }

    @Test
    fun isSdkDisabledAfterA401AndNoMoreEventsAreSent() {
        val sdk = newSdk()
        configureRegistered(sdk)
        // Keeping the port lets the next server take the address the SDK still has configured.
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop()
        // Same address but another key, so the next send gets 401.
        val rotated = ApiServer("rotated-key").start(port)
        sdk.sendEvent(EvlaLiaEventType.CUSTOM, "rejected")
        waitUntil { sdk.isSdkDisabled() }
        rotated.stop()

        server.start(port)
        sdk.sendEvent(EvlaLiaEventType.CUSTOM, "after_disable")
        sdk.flush()
        drainExecutor(sdk)
        assertTrue(server.events.none { it.optString("eventName") == "after_disable" })
        // Once disabled, the stored queue is expected empty as well, not only the sends stopped.
        assertEquals("[]", queuedEvents())
    }

    @Test
    fun clearDataForgetsTheStateAndTheNextConfigureRegistersANewId() {
        val sdk = newSdk()
        val id = configureRegistered(sdk)
        sdk.clearData()
        assertFalse(sdk.isInitialized)
        assertNull(sdk.evlaLiaId)
        assertNull(sdk.attribution)

        sdk.configure(config())
        val newId = sdk.evlaLiaId!!
        // clearData must forget the id, so configure generates a new one that registers as a
        // separate install.
        assertNotEquals(id, newId)
        waitUntil { server.installs.containsKey(newId) }
    }
}
