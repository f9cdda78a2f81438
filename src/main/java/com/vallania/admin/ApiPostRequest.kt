/*
 * Sends one JSON POST to the ApiClient base URL as a suspend function object that is invoked with
 * a coroutine scope. Each call starts a timer and a RUM resource, writes the body or just
 * connects, saves cookies, and then sorts the response. A redirect, an HTML page in a 2xx body, or
 * an HTML error body counts as an expired session. On a first attempt with refresh allowed, it
 * refreshes the session, waits for cookies, and posts once more through ApiClient.postInternal;
 * otherwise it throws ApiException 401. Other failures are recorded and rethrown as ApiException.
 */
package com.vallania.admin

import android.util.Log
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * isRetry marks the single follow-up attempt, and allowSessionRefresh chooses between a silent
 * refresh and firing session expiry.
 */
internal class ApiPostRequest(
    private val path: String,
    private val body: JSONObject?,
    private val allowSessionRefresh: Boolean,
    private val isRetry: Boolean
) : suspend (CoroutineScope) -> JSONObject {

    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        /**
         * An HTTP 3xx redirect is a definitive session expiry signal — it does not depend
         * on the response body.
         */
        fun isSessionExpired(respCode: Int, respBody: String? = null): Boolean {
            // The only call passes just the status code, so only the 300..399 range decides; 302
            // and 304 both count as expired.
            return respCode in 300..399 ||
                (respBody != null && (respBody.trimStart().startsWith("<!DOCTYPE") || respBody.trimStart().startsWith("<html")))
        }

        val url = ApiClient.baseUrl + path
        // The nanoTime suffix keeps RUM keys distinct when the same path is posted concurrently.
        val rumKey = "POST:$path:${System.nanoTime()}"
        // The cookie state is read before connecting, so every log line shows the cookie the
        // request was sent with.
        val cookieBefore = ApiClient.cookieInfo(url)
        val t0 = System.currentTimeMillis()
        val conn = ApiClient.getConnection(url, "POST")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        ApiClient.startRumResource(rumKey, "POST", url)
        try {
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                // The length is the UTF-8 byte count, not the string length; a body containing "é"
                // is one byte longer than its character count.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            } else {
                conn.connect()
            }
            val respCode = conn.responseCode
            // Cookies are saved before any classification, so cookies set by a redirect or HTML
            // response are kept too.
            ApiClient.saveCookies(conn, url)
            if (isSessionExpired(respCode)) {
                Log.w("Lumina/API", "POST $path → $respCode redirect (${System.currentTimeMillis() - t0}ms, cookie=$cookieBefore)")
                // The retry passes isRetry true, so a second expiry signal throws instead of
                // looping.
                if (allowSessionRefresh && !isRetry) {
                    Log.d("Lumina/API", "POST $path — triggering silent session refresh and retrying...")
                    conn.disconnect()
                    ApiClient.fireRefreshSession()
                    ApiClient.awaitCookieRefresh()
                    return ApiClient.postInternal(path, body, allowSessionRefresh, true)
                }
                // With refresh allowed but already retrying, it only throws; session expiry is
                // fired only when refresh is disallowed.
                if (!allowSessionRefresh) {
                    ApiClient.fireSessionExpired()
                }
                throw ApiException(401, "Session expired — authenticating...")
            }
            if (respCode in 200..299) {
                val respBody = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val trimmed = respBody.trimStart()
                // A 2xx response carrying an HTML page is treated like a redirect.
                if (trimmed.startsWith("<!DOCTYPE") || trimmed.startsWith("<html")) {
                    Log.w("Lumina/API", "POST $path → $respCode (HTML response, ${System.currentTimeMillis() - t0}ms, cookie=$cookieBefore)")
                    if (allowSessionRefresh && !isRetry) {
                        Log.d("Lumina/API", "POST $path — HTML 200, triggering silent refresh and retrying...")
                        conn.disconnect()
                        ApiClient.fireRefreshSession()
                        ApiClient.awaitCookieRefresh()
                        return ApiClient.postInternal(path, body, allowSessionRefresh, true)
                    }
                    if (!allowSessionRefresh) {
                        ApiClient.fireSessionExpired()
                    }
                    throw ApiException(401, "Session expired — authenticating...")
                }
                val elapsed = System.currentTimeMillis() - t0
                Log.d("Lumina/API", "POST $path → $respCode (${ApiClient.fmtSize(respBody.length)}, ${elapsed}ms, cookie=$cookieBefore)")
                ApiClient.recordRequest("POST", path, respCode, elapsed, respBody.length)
                ApiClient.stopRumResource(rumKey, path, respCode, elapsed)
                // A blank body yields an empty JSONObject. Invalid JSON raises IOException, which
                // the generic catch turns into ApiException with status 0.
                return if (respBody.isBlank()) JSONObject() else try { JSONObject(respBody) } catch (e: org.json.JSONException) { throw IOException("Invalid JSON response from $path: ${respBody.take(200)}", e) }
            } else {
                val errBody = try { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() } catch (_: Exception) { null }
                // Error bodies are matched on "<!DOCTYPE" only, unlike the "<html" check on 2xx
                // bodies.
                val isHtml = errBody?.trimStart()?.startsWith("<!DOCTYPE") == true
                val bodySize = if (isHtml) "HTML response" else ApiClient.fmtSize(errBody?.length ?: 0)
                Log.w("Lumina/API", "POST $path → $respCode ($bodySize, ${System.currentTimeMillis() - t0}ms, cookie=$cookieBefore)")
                if (isHtml) {
                    if (allowSessionRefresh && !isRetry) {
                        Log.d("Lumina/API", "POST $path — HTML error, triggering silent refresh and retrying...")
                        conn.disconnect()
                        ApiClient.fireRefreshSession()
                        ApiClient.awaitCookieRefresh()
                        return ApiClient.postInternal(path, body, allowSessionRefresh, true)
                    }
                    if (!allowSessionRefresh) {
                        ApiClient.fireSessionExpired()
                    }
                    throw ApiException(401, "Session expired — authenticating...")
                }
                throw ApiException(respCode, errBody ?: "HTTP $respCode")
            }
        } catch (e: ApiException) {
            // This catch precedes the generic one, so API errors keep their status instead of
            // being rewrapped as 0.
            ApiClient.stopRumResourceWithError(rumKey, path, e, System.currentTimeMillis() - t0)
            ApiClient.addRumError(path, e)
            ApiClient.recordRequest("POST", path, e.statusCode, System.currentTimeMillis() - t0, 0, e.message)
            throw e
        } catch (e: CancellationException) {
            // The caller's coroutine was cancelled, e.g. while awaiting the cookie refresh
            throw e
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - t0
            Log.e("Lumina/API", "POST $path failed (${elapsed}ms, cookie=$cookieBefore): ${e.message}")
            ApiClient.stopRumResourceWithError(rumKey, path, e, elapsed)
            ApiClient.addRumError(path, e)
            ApiClient.recordRequest("POST", path, 0, elapsed, 0, e.message)
            throw ApiException(0, e.message ?: "Network error")
        } finally {
            // This runs on every exit, including the retry paths that already disconnected.
            conn.disconnect()
        }
    }
}
