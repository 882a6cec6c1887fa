/*
 * Tests EvlaLiaPayloads directly, without a server: how the event payload reads revenue and
 * currency, cleans and caps parameters and sheds them when the whole event is too large, and how
 * the install payload leaves out empty device values.
 */
package com.evlalia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayloadsTest {
    /**
     * Fixed ids, type custom and timestamp 1, so each test varies only the parameters and the
     * name.
     */
    private fun event(params: Map<String, Any?>?, name: String? = "event") =
        EvlaLiaPayloads.buildEventPayload("id", "event-id", "custom", name, params, 1L)

    @Test
    fun revenueComesBeforePriceAndCurrencyMustBeThreeLetters() {
        // revenue 2 is taken over price 5.
        assertEquals(2.0, event(mapOf("revenue" to 2, "price" to 5)).getDouble("revenue"), 0.0)
        // An unparsable revenue falls back to price, whose string " 4.99 " is trimmed before
        // parsing.
        assertEquals(4.99, event(mapOf("revenue" to "abc", "price" to " 4.99 ")).getDouble("revenue"), 0.0)
        // A non-finite revenue leaves the field out.
        assertFalse(event(mapOf("revenue" to Double.NaN)).has("revenue"))

        assertEquals("USD", event(mapOf("currency" to " usd ")).getString("currency"))
        // US1 holds a digit and EURO has four letters, so neither is kept.
        assertFalse(event(mapOf("currency" to "US1")).has("currency"))
        assertFalse(event(mapOf("currency" to "EURO")).has("currency"))
    }

    @Test
    fun parametersAreSanitizedAndCapped() {
        val parameters = event(
            mapOf(
                "kept" to "v",
                "flag" to true,
                "nothing" to null,
                "nan" to Double.POSITIVE_INFINITY,
                "list" to listOf(1),
                "  " to "blank key",
                "k".repeat(200) to 1,
                "long" to "x".repeat(3000),
                "googleAdsConsent" to mapOf("adUserData" to "GRANTED")
            )
        ).getJSONObject("parameters")
        // Expected to go: the null value, infinity, the list, the blank key and the nested
        // googleAdsConsent map; the 200-character key is cut to 128.
        assertEquals(setOf("kept", "flag", "k".repeat(128), "long"), parameters.keys().asSequence().toSet())
        // The 3000-character value is cut to 2048.
        assertEquals(2048, parameters.getString("long").length)

        val many = (0 until 100).associate { "p$it" to it }
        // 100 parameters are capped at 64.
        assertEquals(64, event(many).getJSONObject("parameters").length())

        // Over the 8 KiB budget a parameter is skipped and a later smaller one still fits.
        val budget = linkedMapOf<String, Any?>()
        (0 until 4).forEach { budget["big$it"] = "y".repeat(2000) }
        budget["small"] = "s"
        val kept = event(budget).getJSONObject("parameters")
        // 4 × 2000 characters is 8000, under 8192, which leaves room for "small".
        assertEquals(setOf("big0", "big1", "big2", "big3", "small"), kept.keys().asSequence().toSet())
        budget["big4"] = "y".repeat(2000)
        budget["tail"] = "t"
        // big4 would push the total past 8192, so it is skipped, while the one-character tail
        // still fits.
        assertFalse(event(budget).getJSONObject("parameters").has("big4"))
        assertTrue(event(budget).getJSONObject("parameters").has("tail"))

        // When every parameter is dropped, the parameters object is left out entirely.
        assertFalse(event(mapOf("nothing" to null)).has("parameters"))
    }

    @Test
    fun anOversizePayloadDropsOnlyItsParameters() {
        // Control characters are escaped six-fold, so 8 KiB of them pass the parameter budget
        // but push the event past 16 KiB.
        val params = (0 until 4).associate { "b$it" to "\u0001".repeat(2000) } + ("revenue" to 1.5)
        // One value escapes to about 12,000 characters, under 16 KiB, so its parameters stay; all
        // four give about 48,000.
        assertTrue(event(params.filterKeys { it == "b0" }).has("parameters"))
        val payload = event(params, name = "big")
        assertFalse(payload.has("parameters"))
        assertEquals("big", payload.getString("eventName"))
        // Top-level fields such as eventName and revenue survive the drop of parameters.
        assertEquals(1.5, payload.getDouble("revenue"), 0.0)
    }

    @Test
    fun aZeroAdvertisingIdAndABlankReferrerAreLeftOut() {
        val empty = EvlaLiaPayloads.buildInstallPayload(
            "id",
            DeviceInfo(gaid = "00000000-0000-0000-0000-000000000000", installReferrer = "   "),
            "1.0"
        )
        assertFalse(empty.has("gaid"))
        assertFalse(empty.has("installReferrer"))
        assertEquals("1.0", empty.getString("appVersion"))

        val full = EvlaLiaPayloads.buildInstallPayload(
            "id",
            DeviceInfo(gaid = " ad-id ", installReferrer = " utm_source=a "),
            "1.0"
        )
        // Values are trimmed before being written.
        assertEquals("ad-id", full.getString("gaid"))
        assertEquals("utm_source=a", full.getString("installReferrer"))
    }
}
