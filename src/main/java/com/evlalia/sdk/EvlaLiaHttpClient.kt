package com.evlalia.sdk

import org.json.JSONObject

/**
 * HTTP transport. Receives (method, baseUrl, path, apiKey, body) and returns
 * the status code paired with the raw response body.
 */
internal fun interface EvlaLiaHttpClient {
    /**
     * The pair's first value is the status code. The second is the raw, unparsed body.
     */
    fun request(method: String, baseUrl: String, path: String, apiKey: String, body: JSONObject?): Pair<Int, String>
}
