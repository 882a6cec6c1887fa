/*
 * Sends JSON requests with HttpURLConnection and returns the status code and response body as a
 * pair. The base URL and path are joined, headers including the API key are set, the body is
 * written when present, and the success or error stream is read, un-gzipped when the server
 * reports gzip encoding.
 */
package app.sdk.internal

import com.evlalia.sdk.EvlaLiaHttpClient
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

internal class UrlConnectionHttpClient : EvlaLiaHttpClient {
    override fun request(
        method: String,
        baseUrl: String,
        path: String,
        apiKey: String,
        body: JSONObject?
    ): Pair<Int, String> {
        val result = runCatching {
            val normalizedBase = if (baseUrl.endsWith("/")) baseUrl.dropLast(1) else baseUrl
            val url = URL(normalizedBase + path)
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Connecting waits at most 8 seconds and each read at most 10 seconds; a timeout
                // ends in the 500 fallback.
                connectTimeout = 8000
                readTimeout = 10000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept-Encoding", "gzip")
                setRequestProperty("X-API-Key", apiKey)
                // Output is enabled only with a body, so bodiless requests send nothing.
                if (body != null) {
                    doOutput = true
                }
            }.let { connection ->
                if (body != null) {
                    connection.outputStream.use { stream ->
                        stream.write(body.toString().toByteArray())
                    }
                }
                val code = connection.responseCode
                // Non-2xx responses come from the error stream, which may be null; a null stream
                // gives an empty body.
                val responseStream = if (code in 200..299) connection.inputStream else connection.errorStream
                val raw = if (responseStream != null && "gzip".equals(connection.contentEncoding, ignoreCase = true)) {
                    GZIPInputStream(responseStream)
                } else {
                    responseStream
                }
                val text = raw?.bufferedReader()?.use { it.readText() } ?: ""
                code to text
            }
        }
        // Any failure is reported as a 500 with an empty body
        return result.getOrElse { 500 to "" }
    }
}
