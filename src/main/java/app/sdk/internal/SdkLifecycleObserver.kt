package app.sdk.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.evlalia.sdk.EvlaLia

internal class SdkLifecycleObserver(
    private val sprint: EvlaLia
) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        // Start tasks run on the SDK executor, not the lifecycle callback thread.
        sprint.executor.execute {
            runStartTasks(sprint)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        sprint.flush()
    }

    companion object {
        /**
         * Session start is tracked before the user ID sync and attribution refresh.
         */
        private fun runStartTasks(sprint: EvlaLia) {
            sprint.trackSessionStart()
            sprint.ensureCustomerUserIdSynced()
            sprint.maybeRefreshAttribution()
        }
    }
}
