/*
 * Sends a JSON body as a POST and reads the reply as a server-sent-event stream, handing each
 * frame to a suspending callback. The request is opened through ApiClient, timed from the start,
 * and tracked as a RUM resource under a key made unique by a nanosecond stamp. A non-2xx status
 * becomes an ApiException carrying the error body; otherwise lines are parsed into frames until
 * the stream ends. Each outcome is logged or recorded, and the connection is disconnected in
 * finally.
 */
package com.vallania.admin

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Raw-envelope SSE POST. The callback receives every frame as an `SseEvent`,
 * named by its `event:` line (or "message" when there is none).
 */
suspend fun postSseStream(path: String, body: JSONObject, onEvent: suspend (ApiClient.SseEvent) -> Unit) {
    val url = ApiClient.baseUrl + path
    val method = "POST-SSE"
    val resourceKey = "$method:$path:${System.nanoTime()}"
    val cookie = ApiClient.cookieInfo(url)
    val start = System.currentTimeMillis()
    val conn = ApiClient.getConnection(url, "POST").apply {
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "text/event-stream")
        setRequestProperty("Cache-Control", "no-cache")
        // A stream that stays silent for more than 120 seconds, keepalive comments included, times
        // out and ends in the generic exception branch.
        readTimeout = 120_000
    }
    ApiClient.startRumResource(resourceKey, "POST", url)
    try {
        val bodyBytes = body.toString().toByteArray(Charsets.UTF_8)
        conn.doOutput = true
        // Fixed-length mode sends the exact byte count without buffering the whole body first; the
        // size counts UTF-8 bytes, not characters.
        conn.setFixedLengthStreamingMode(bodyBytes.size)
        conn.outputStream.use { it.write(bodyBytes) }

        val code = conn.responseCode
        ApiClient.saveCookies(conn, url)
        if (code !in 200..299) {
            // A failure while reading the error body leaves it null.
            val errBody = try {
                conn.errorStream?.bufferedReader()?.readText()
            } catch (e: Exception) {
                null
            }
            Log.w("Lumina/API", "POST-SSE $path → $code; body-len=${bodyBytes.size}; response=${errBody?.take(300)}")
            throw ApiException(code, errBody ?: "SSE open failed: HTTP $code")
        }

        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
            var currentEvent = "message"
            val dataBuffer = StringBuilder()
            // A blank line ends a frame, and frames with no data lines are dropped, but the event
            // name is reset either way, so a stray event: line never carries into the next frame.
            suspend fun flushFrame() {
                if (dataBuffer.isNotEmpty()) {
                    val raw = dataBuffer.toString().trimEnd('\n')
                    onEvent(ApiClient.SseEvent(currentEvent, raw))
                }
                currentEvent = "message"
                dataBuffer.setLength(0)
            }
            while (true) {
                val line = reader.readLine() ?: break
                when {
                    line.isEmpty() -> flushFrame()
                    line.startsWith(":") -> { /* comment / keepalive */ }
                    line.startsWith("event:") -> currentEvent = line.substring(6).trim()
                    line.startsWith("data:") -> {
                        // Several data lines join with newlines, so "data: a" then "data: b" gives
                        // "a\nb".
                        if (dataBuffer.isNotEmpty()) dataBuffer.append('\n')
                        dataBuffer.append(line.substring(5).trimStart())
                    }
                }
            }
            // Flush any pending frame at end of stream.
            flushFrame()
        }
        val durationMs = System.currentTimeMillis() - start
        Log.d("Lumina/API", "$method $path → $code (${durationMs}ms, cookie=$cookie)")
        ApiClient.recordRequest("POST", path, code, durationMs, 0)
        ApiClient.stopRumResource(resourceKey, path, code, durationMs)
    } catch (e: ApiException) {
        ApiClient.stopRumResourceWithError(resourceKey, path, e, System.currentTimeMillis() - start)
        ApiClient.addRumError(path, e)
        throw e
    } catch (e: CancellationException) {
        // The caller's coroutine was cancelled: that propagates as it is
        throw e
    } catch (e: Exception) {
        val durationMs = System.currentTimeMillis() - start
        Log.e("Lumina/API", "$method $path failed (${durationMs}ms, cookie=$cookie): ${e.message}")
        ApiClient.stopRumResourceWithError(resourceKey, path, e, durationMs)
        ApiClient.addRumError(path, e)
        // Any other error, such as a read timeout, is rethrown as an ApiException with status 0.
        throw ApiException(0, e.message ?: "SSE error")
    } finally {
        conn.disconnect()
    }
}
