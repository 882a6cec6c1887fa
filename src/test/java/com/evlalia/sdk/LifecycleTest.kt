/*
 * Tests session_start tracking on process foreground: a new session only after 30 minutes away,
 * and none once the instance is destroyed. configureRegistered already delivers one session_start,
 * so the counts start at 1.
 */
package com.evlalia.sdk

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleTest : SdkTestSupport() {
    @Test
    fun aForegroundStartSendsSessionStartButNotTwiceWithin30Minutes() {
        val sdk = newSdk()
        configureRegistered(sdk)
        ageLastSession()
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // 2 is the one from configure plus one from this start, allowed because the last session
        // was moved 31 minutes back.
        waitUntil { eventsNamed("session_start").size == 2 }

        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        drainExecutor(sdk)
        // The marker bounds the wait: anything sent before it has arrived, so a count still at 2
        // means no third session_start.
        sendMarker(sdk)
        assertEquals(2, eventsNamed("session_start").size)
    }

    @Test
    fun afterDestroyAForegroundStartTracksNothing() {
        val sdk = newSdk()
        configureRegistered(sdk)
        ageLastSession()
        sdk.destroy()
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        drainExecutor(sdk)
        sendMarker(sdk)
        // Only the session_start from configure is there, so destroy stopped the listener for
        // lifecycle starts.
        assertEquals(1, eventsNamed("session_start").size)
    }
}
