/*
 * Ties SDK work to a lifecycle owner's start and stop. On start, session tracking, customer user
 * ID sync and attribution refresh run in that order on the SDK's executor, off the callback
 * thread. On stop, flush is called directly on the callback thread.
 */
package app.sdk.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.evlalia.sdk.EvlaLia

internal class SdkLifecycleObserver(
    private val sdk: EvlaLia
) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        sdk.executor.execute {
            runStartTasks(sdk)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        sdk.flush()
    }

    companion object {
        private fun runStartTasks(sdk: EvlaLia) {
            sdk.trackSessionStart()
            sdk.ensureCustomerUserIdSynced()
            sdk.maybeRefreshAttribution()
        }
    }
}
