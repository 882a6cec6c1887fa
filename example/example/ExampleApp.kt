/*
 * Example host app: does an app's part with the SDK under Robolectric (its Android host here),
 * against the API server and Play Store stand-ins in stubs/. Run it with the README's command.
 */
package example

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.evlalia.sdk.EvlaLia
import com.evlalia.sdk.EvlaLiaConfig
import com.evlalia.sdk.EvlaLiaEventType
import com.evlalia.sdk.TestEventResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer
import stubs.PlayStoreStandIn
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val application: Application = RuntimeEnvironment.getApplication()
        val apiKey = "example-key"
        val server = ApiServer(apiKey).start()
        // Can be overridden with -Dexample.referrer; the server attributes the install to its
        // utm_source, and a referrer without one counts as organic.
        val referrer = System.getProperty("example.referrer", "utm_source=example&utm_campaign=launch")
        val now = System.currentTimeMillis() / 1000
        // The click and install-begin times are in seconds, two minutes and one minute before now,
        // so both come before registration.
        PlayStoreStandIn.install(application, referrer, now - 120, now - 60)

        val sdk = EvlaLia.shared(application)
        // System.getProperty gives null when example.customerUserId is unset, and then no customer
        // user id is configured.
        sdk.configure(
            EvlaLiaConfig(
                apiKey,
                apiUrl = server.baseUrl,
                isDebug = true,
                customerUserId = System.getProperty("example.customerUserId")
            )
        )
        // The app's process comes to the foreground.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry)
            .handleLifecycleEvent(Lifecycle.Event.ON_START)
        sdk.sendEvent(
            EvlaLiaEventType.PURCHASE,
            "premium_upgrade",
            mapOf("revenue" to 4.99, "currency" to "usd", "sku" to "premium")
        )
        sdk.sendEvent(EvlaLiaEventType.CUSTOM, "opened_settings", mapOf("screen" to "settings"))
        sdk.flush()
        // The custom event is sent after the purchase, so its arrival at the server is the sign
        // that both were delivered.
        idleUntil { server.events.any { it.optString("eventType") == "custom" } }

        val id = sdk.evlaLiaId
        println("evlaLiaId: $id")
        println("attribution: ${sdk.attribution}")
        println("getAttributionParams(): ${sdk.getAttributionParams()}")
        println("install received: ${server.installs[id]}")
        server.events.forEach { println("event received: $it") }
        println("customer user id held: ${server.customerUserIds[id]}")
        var testEvent: TestEventResult? = null
        // sendTestEvent runs on a worker thread that is joined, because SdkCallsTest expects it to
        // fail on the main thread.
        thread { testEvent = sdk.sendTestEvent() }.join()
        println("sendTestEvent(): $testEvent")
        println("isSdkDisabled(): ${sdk.isSdkDisabled()}")
        // This only shows the overlay because isDebug is true; SdkCallsTest expects false without
        // it.
        sdk.showDebugOverlay()
        // The toast appears only after the main looper has run its queued work, so the looper is
        // idled until it shows.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        println("debug overlay toast:\n${ShadowToast.getTextOfLatestToast()}")
        sdk.destroy()
        server.stop()
    }

    /**
     * Checks condition, idles Robolectric's paused main looper so posted callbacks run, and
     * repeats; after 30 seconds check throws IllegalStateException.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives background threads time between idles instead of spinning.
            Thread.sleep(10)
        }
    }
}
