/*
 * Issues an HTTP GET against ApiClient.baseUrl plus the path and parses the reply as a JSONObject,
 * treating signs of a login page as an expired session. After connecting it stores response
 * cookies, then checks in order for a 3xx status, a non-2xx HTML error page, any other non-2xx
 * status, and a 2xx body that looks like HTML; each session case raises ApiException 401. Every
 * ApiException is recorded and rethrown, any other exception becomes ApiException with status 0,
 * and the connection is disconnected in finally.
 */
package com.vallania.admin

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends a GET request for [path]. Redirects and HTML pages are treated as an expired session;
 * the session-expired callback fires only when [allowSessionRefresh] is false.
 */
internal class ApiGetRequest(
    private val path: String,
    private val allowSessionRefresh: Boolean
) : suspend (CoroutineScope) -> JSONObject {

    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        val fullUrl = ApiClient.baseUrl + path
        val resourceKey = "GET:$path:${System.nanoTime()}"
        val beforeInfo = ApiClient.cookieInfo(fullUrl)
        val t0 = System.currentTimeMillis()
        val conn = ApiClient.getConnection(fullUrl)
        ApiClient.startRumResource(resourceKey, "GET", fullUrl)
        try {
            conn.connect()
            val status = conn.responseCode
            // Cookies are saved before any status check, so Set-Cookie headers on redirect and
            // error replies are kept too.
            ApiClient.saveCookies(conn, fullUrl)

            if (status in 300..399) {
                val elapsed = System.currentTimeMillis() - t0
                Log.w("Lumina/API", "GET $path → $status redirect (${elapsed}ms, cookie=$beforeInfo)")
                // When allowSessionRefresh is true, only the 401 reaches the caller and the
                // session-expired callback is skipped.
                if (!allowSessionRefresh) ApiClient.fireSessionExpired()
                throw ApiException(401, "Session expired — authenticating...")
            }

            if (status !in 200..299) {
                // Reading the error stream is best effort: a null stream or a read failure leaves
                // errBody null, and the message then falls back to "HTTP <status>", for example
                // "HTTP 500".
                val errBody: String? = try {
                    conn.errorStream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8), 8192).use { r -> r.readText() } }
                } catch (_: Exception) { null }
                // Only a leading <!DOCTYPE marks an error body as HTML here, whereas the 2xx check
                // below also accepts a bare <html tag.
                val isHtml = errBody?.trimStart()?.startsWith("<!DOCTYPE") == true
                val size = if (isHtml) "HTML response" else ApiClient.fmtSize(errBody?.length ?: 0)
                val elapsed = System.currentTimeMillis() - t0
                Log.w("Lumina/API", "GET $path → $status ($size, ${elapsed}ms, cookie=$beforeInfo)")
                if (isHtml) {
                    if (!allowSessionRefresh) ApiClient.fireSessionExpired()
                    throw ApiException(401, "Session expired — authenticating...")
                }
                throw ApiException(status, errBody ?: "HTTP $status")
            }

            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use {
                it.readText()
            }
            // A 2xx reply that carries an HTML page instead of JSON is handled the same way as a
            // redirect.
            if (body.trimStart().startsWith("<!DOCTYPE") || body.trimStart().startsWith("<html")) {
                val elapsed = System.currentTimeMillis() - t0
                Log.w("Lumina/API", "GET $path → $status (HTML response, ${elapsed}ms, cookie=$beforeInfo)")
                if (!allowSessionRefresh) ApiClient.fireSessionExpired()
                throw ApiException(401, "Session expired — authenticating...")
            }
            val elapsed = System.currentTimeMillis() - t0
            val size = ApiClient.fmtSize(body.length)
            Log.d("Lumina/API", "GET $path → $status ($size, ${elapsed}ms, cookie=$beforeInfo)")
            ApiClient.recordRequest("GET", path, status, elapsed, body.length)
            ApiClient.stopRumResource(resourceKey, path, status, elapsed)
            // Unlike the DELETE request, a blank body gets no special case: JSONObject("") throws,
            // and the caller sees ApiException with status 0 through the generic handler.
            return try {
                JSONObject(body)
            } catch (e: JSONException) {
                throw IOException("Invalid JSON response from $path: ${body.take(200)}", e)
            }
        } catch (e: ApiException) {
            val elapsed = System.currentTimeMillis() - t0
            ApiClient.stopRumResourceWithError(resourceKey, path, e, elapsed)
            ApiClient.addRumError(path, e)
            ApiClient.recordRequest("GET", path, e.statusCode, elapsed, 0, e.message)
            throw e
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - t0
            Log.e("Lumina/API", "GET $path failed (${elapsed}ms, cookie=$beforeInfo): ${e.message}")
            ApiClient.stopRumResourceWithError(resourceKey, path, e, elapsed)
            ApiClient.addRumError(path, e)
            ApiClient.recordRequest("GET", path, 0, elapsed, 0, e.message)
            throw ApiException(0, e.message ?: "Network error")
        } finally {
            conn.disconnect()
        }
    }
}
