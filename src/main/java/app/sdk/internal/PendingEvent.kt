/*
 * Stores an event type with an optional name and parameter map.
 */
package app.sdk.internal

import com.evlalia.sdk.EvlaLiaEventType

internal data class PendingEvent(
    val eventType: EvlaLiaEventType,
    val name: String?,
    val params: Map<String, Any>?
)
