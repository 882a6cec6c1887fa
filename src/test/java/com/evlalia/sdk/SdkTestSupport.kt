/*
 * Base for the SDK tests: before each test it starts a test server on a free port with API_KEY
 * and, unless withPlayStore is turned off, sets up the Play Store referrer; after each test it
 * destroys every SDK it handed out, stops the process lifecycle and the server. Helpers configure
 * an SDK and wait for registration, wait on the executor or the main looper, and read the SDK's
 * SharedPreferences directly. A subclass must get its instances through newSdk or track, or they
 * outlive the test.
 */
package com.evlalia.sdk

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer
import stubs.PlayStoreStandIn

/**
 * Starts the API server stand-in and the Play Store stand-in for each test, and tears down the
 * SDK instances and the process lifecycle state that Robolectric keeps between tests.
 */
abstract class SdkTestSupport {
    protected lateinit var application: Application
    protected lateinit var server: ApiServer
    /**
     * Destroyed in stopStandIns, so no instance keeps listening into the next test.
     */
    private val instances = mutableListOf<EvlaLia>()
    /**
     * Read in startStandIns, which runs after construction, so an override takes effect.
     */
    protected open val withPlayStore = true

    @Before
    fun startStandIns() {
        application = RuntimeEnvironment.getApplication()
        server = ApiServer(API_KEY).start()
        if (withPlayStore) {
            PlayStoreStandIn.install(application, REFERRER, CLICK_SECONDS, INSTALL_BEGIN_SECONDS)
        }
    }

    @After
    fun stopStandIns() {
        instances.forEach { it.destroy() }
        // ProcessLifecycleOwner survives between tests, so a test that left it started is stopped
        // here, letting the next test's ON_START be a real transition.
        if (processLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
        server.stop()
    }

    protected val processLifecycle: LifecycleRegistry
        get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    /**
     * Uses the constructor, not shared, so each call gives a separate instance.
     */
    protected fun newSdk(): EvlaLia = EvlaLia(application).also { instances += it }

    /**
     * For instances not made by newSdk, such as from shared, so they are destroyed too.
     */
    protected fun track(sdk: EvlaLia): EvlaLia = sdk.also { instances += it }

    protected val preferences: SharedPreferences
        get() = application.getSharedPreferences("com.evlalia", Context.MODE_PRIVATE)

    /** Configures [sdk], waits until the server holds its install and session, then lets the sync end. */
    protected fun configureRegistered(sdk: EvlaLia, config: EvlaLiaConfig = config()): String {
        sdk.configure(config)
        val id = sdk.evlaLiaId!!
        // Waiting for a session_start as well means later counts of session_start start at one.
        waitUntil { server.installs.containsKey(id) && eventsNamed("session_start").isNotEmpty() }
        // Draining lets tasks still on the executor finish before the test goes on.
        drainExecutor(sdk)
        return id
    }

    /** Waits until every task already on the SDK executor has run. */
    protected fun drainExecutor(sdk: EvlaLia) {
        val barrier = sdk.executor.submit {}
        // waitUntil rather than get keeps idling the main looper, so tasks that wait on it can
        // finish.
        waitUntil { barrier.isDone }
    }

    /** Sends a custom event and waits until the server holds it. */
    protected fun sendMarker(sdk: EvlaLia, name: String = "marker") {
        sdk.sendEvent(EvlaLiaEventType.CUSTOM, name)
        waitUntil { server.events.any { it.optString("eventName") == name } }
    }

    /** Moves the stored last session start 31 minutes back, as if the app had been away. */
    protected fun ageLastSession() {
        val key = "@evlalia:last_session_start"
        // A stored 10,000,000 becomes 10,000,000 − 1,860,000 = 8,140,000; commit writes
        // synchronously, so the SDK reads the new value.
        preferences.edit().putLong(key, preferences.getLong(key, 0) - 31 * 60_000L).commit()
    }

    protected fun config(
        apiKey: String = API_KEY,
        customerUserId: String? = null,
        isDebug: Boolean = false,
        apiUrl: String = server.baseUrl,
        googleAdsConsent: GoogleAdsConsent? = null
    ) = EvlaLiaConfig(
        apiKey,
        apiUrl = apiUrl,
        isDebug = isDebug,
        customerUserId = customerUserId,
        googleAdsConsent = googleAdsConsent
    )

    /** Idles the main looper, where the SDK's callbacks arrive, until [condition] holds. */
    protected fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // Fails the test with the timeout in its message once the deadline passes.
            assertTrue("condition not met in $timeoutMillis ms", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The raw JSON of the stored queue, or "[]" when nothing is stored, so checks on event names
     * work either way.
     */
    protected fun queuedEvents(): String = preferences.getString("@evlalia:event_queue", null) ?: "[]"

    /**
     * Filters by eventType, such as "purchase" or "session_start", not by eventName.
     */
    protected fun eventsNamed(type: String) = server.events.filter { it.optString("eventType") == type }

    companion object {
        const val API_KEY = "test-key"
        const val REFERRER = "utm_source=news&utm_campaign=spring"
        /**
         * Click and install-begin times in seconds, 60 seconds apart.
         */
        const val CLICK_SECONDS = 1_700_000_000L
        const val INSTALL_BEGIN_SECONDS = 1_700_000_060L
    }
}
