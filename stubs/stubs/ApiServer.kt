/*
 * Stand-in for the SDK's API server (EvlaLiaConfig.apiUrl), which can't be had here: a small
 * working replacement on 127.0.0.1 with the JDK's HTTP server. It keeps installs, events and
 * customer user ids in memory and works out attribution from each install's referrer.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer(private val apiKey: String, private val logRequests: Boolean = false) {
    /** Install payloads by evlaliaId. */
    val installs: MutableMap<String, JSONObject> = ConcurrentHashMap()
    /** Attribution worked out for each install, by evlaliaId. */
    private val attributions: MutableMap<String, JSONObject> = ConcurrentHashMap()
    /** Events received in batches, in arrival order. */
    val events: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** Test events received on /v1/sdk/event. */
    val testEvents: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** Customer user ids by evlaliaId. */
    val customerUserIds: MutableMap<String, String> = ConcurrentHashMap()

    private var server: HttpServer? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}"

    /** Starts listening; port 0 takes a free one. Data kept from an earlier run stays. */
    fun start(port: Int = 0): ApiServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val (status, body) = route(exchange, path)
        if (logRequests) println("${exchange.requestMethod} $path -> $status $body")
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, path: String): Pair<Int, JSONObject> {
        if (exchange.requestHeaders.getFirst("X-API-Key") != apiKey) return error(401, "invalid_api_key")
        val method = exchange.requestMethod
        if (method == "GET" && path.startsWith(ATTRIBUTION_PATH)) {
            val id = URLDecoder.decode(path.removePrefix(ATTRIBUTION_PATH), "UTF-8")
            val attribution = attributions[id] ?: return error(404, "install_not_found")
            return 200 to JSONObject().put("evlaliaId", id).put("attribution", attribution)
        }
        if (method != "POST") return error(404, "not_found")
        val body = runCatching {
            JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
        }.getOrElse { return error(400, "invalid_request") }
        return when (path) {
            "/v1/sdk/install" -> install(body)
            "/v1/sdk/events/batch" -> batch(body)
            "/v1/sdk/event" -> {
                if (body.optString("evlaliaId") !in installs) return error(404, "install_not_found")
                testEvents.add(body)
                200 to JSONObject().put("accepted", 1)
            }
            "/v1/sdk/customer-user-id" -> {
                val id = body.optString("evlaliaId")
                val customerUserId = body.optString("customerUserId")
                if (customerUserId.isBlank()) return error(400, "invalid_request")
                if (id !in installs) return error(404, "install_not_found")
                customerUserIds[id] = customerUserId
                200 to JSONObject().put("evlaliaId", id).put("customerUserId", customerUserId)
            }
            else -> error(404, "not_found")
        }
    }

    private fun install(body: JSONObject): Pair<Int, JSONObject> {
        val id = body.optString("evlaliaId")
        if (id.isBlank()) return error(400, "invalid_request")
        val attribution = attributionFor(body.optString("installReferrer"))
        installs[id] = body
        attributions[id] = attribution
        return 200 to JSONObject().put("evlaliaId", id).put("attribution", attribution)
    }

    private fun batch(body: JSONObject): Pair<Int, JSONObject> {
        val array = body.optJSONArray("events") ?: return error(400, "invalid_request")
        val received = (0 until array.length()).map { array.optJSONObject(it) ?: return error(400, "invalid_request") }
        if (received.any { it.optString("evlaliaId") !in installs }) return error(404, "install_not_found")
        events.addAll(received)
        return 200 to JSONObject().put("accepted", received.size)
    }

    /** The referrer is a URL query string; utm_source makes the install attributed to it. */
    private fun attributionFor(referrer: String): JSONObject {
        val query = referrer.split('&').mapNotNull { pair ->
            val parts = pair.split('=', limit = 2)
            if (parts.size < 2 || parts[1].isEmpty()) null
            else URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts[1], "UTF-8")
        }.toMap()
        val source = query["utm_source"]
            ?: return JSONObject().put("source", "organic").put("isAttributed", false)
        val attribution = JSONObject()
            .put("source", source)
            .put("isAttributed", true)
            .put("matchType", "install_referrer")
            .put("confidence", 1.0)
        for ((key, field) in UTM_FIELDS) {
            query[key]?.let { attribution.put(field, it) }
        }
        return attribution
    }

    private fun error(status: Int, code: String) = status to JSONObject().put("error", code)

    companion object {
        private const val ATTRIBUTION_PATH = "/v1/sdk/attribution/"
        private val UTM_FIELDS = listOf(
            "utm_source" to "utmSource",
            "utm_medium" to "utmMedium",
            "utm_campaign" to "utmCampaign",
            "utm_content" to "utmContent",
            "utm_term" to "utmTerm"
        )

        /** Runs the server alone: arguments are the port and the API key. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            val key = args.getOrNull(1) ?: "test-key"
            val server = ApiServer(key, logRequests = true).start(port)
            println("API server stand-in on ${server.baseUrl} with API key $key")
        }
    }
}
