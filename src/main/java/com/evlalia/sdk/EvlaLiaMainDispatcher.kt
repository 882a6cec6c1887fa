package com.evlalia.sdk

/**
 * Runs the given action on the SDK's main-thread dispatcher.
 */
internal fun interface EvlaLiaMainDispatcher {
    /**
     * As a fun interface, a lambda can implement this, for example one running actions inline.
     */
    fun dispatch(action: () -> Unit)
}
