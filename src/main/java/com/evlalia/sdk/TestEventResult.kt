/*
 * Reports whether a test event succeeded, along with an accompanying message.
 */
package com.evlalia.sdk

data class TestEventResult(
    val success: Boolean,
    val message: String,
)
