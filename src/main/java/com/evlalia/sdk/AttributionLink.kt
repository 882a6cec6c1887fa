/*
 * Pairs a link's id with its name, both required strings.
 */
package com.evlalia.sdk

data class AttributionLink(
    val id: String,
    val name: String,
)
