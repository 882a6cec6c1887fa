/*
 * Runs actions on the Android main thread, immediately when already there and otherwise by posting
 * to a Handler bound to the main looper, created on first use.
 */
package app.sdk.internal

import android.os.Handler
import android.os.Looper
import com.evlalia.sdk.EvlaLiaMainDispatcher

internal class MainDispatcher : EvlaLiaMainDispatcher {
    private val mainHandler by lazy { createMainHandler() }

    override fun dispatch(action: () -> Unit) {
        // Running inline keeps main-thread callers synchronous, while posted actions run later, in
        // order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
            return
        }
        mainHandler.post { action() }
    }

    companion object {
        private fun createMainHandler(): Handler = Handler(Looper.getMainLooper())
    }
}
