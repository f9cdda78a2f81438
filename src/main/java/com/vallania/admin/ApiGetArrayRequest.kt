/*
 * Performs a GET against ApiClient.baseUrl plus path and returns the body parsed as a JSONArray,
 * bracketing the request with RUM resource start and stop calls and recordRequest. Every failure
 * surfaces as ApiException: HTTP errors keep their status, while other exceptions, including
 * invalid JSON, become status 0.
 */
package com.vallania.admin

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

/**
 * Fetches an endpoint whose response body is a JSON array.
 * Failures are recorded as RUM errors and rethrown as [ApiException].
 */
internal class ApiGetArrayRequest(
    private val path: String,
) : suspend (CoroutineScope) -> JSONArray {

    override suspend fun invoke(scope: CoroutineScope): JSONArray {
        val url = "${ApiClient.baseUrl}$path"
        // The nanoTime suffix keeps the key distinct per call, so concurrent requests for one path
        // track separate RUM resources.
        val resourceKey = "GET[]:$path:${System.nanoTime()}"
        val cookie = ApiClient.cookieInfo(url)
        val startMs = System.currentTimeMillis()

        val conn = ApiClient.getConnection(url)
        ApiClient.startRumResource(resourceKey, "GET", url)

        try {
            conn.connect()
            val statusCode = conn.responseCode

            // A status such as 304 or 404 throws here and is recorded by the ApiException branch
            // below with zero response size.
            if (statusCode !in 200..299) {
                val duration = System.currentTimeMillis() - startMs
                Log.w("Lumina/API", "GET[] $path → $statusCode (${duration}ms, cookie=$cookie)")
                throw ApiException(statusCode, "HTTP $statusCode")
            }

            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val duration = System.currentTimeMillis() - startMs
            Log.d(
                "Lumina/API",
                "GET[] $path → $statusCode (${ApiClient.fmtSize(text.length)}, ${duration}ms, cookie=$cookie)",
            )
            ApiClient.recordRequest("GET[]", path, statusCode, duration, text.length)
            ApiClient.stopRumResource(resourceKey, path, statusCode, duration)
            return parseJsonOrThrow(text, path)
        } catch (e: ApiException) {
            val duration = System.currentTimeMillis() - startMs
            ApiClient.stopRumResourceWithError(resourceKey, path, e, duration)
            ApiClient.addRumError(path, e)
            ApiClient.recordRequest("GET[]", path, e.statusCode, duration, 0, e.message)
            throw e
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startMs
            Log.e("Lumina/API", "GET[] $path failed (${duration}ms, cookie=$cookie): ${e.message}")
            ApiClient.stopRumResourceWithError(resourceKey, path, e, duration)
            ApiClient.addRumError(path, e)
            ApiClient.recordRequest("GET[]", path, 0, duration, 0, e.message)
            throw ApiException(0, e.message ?: "Network error")
        } finally {
            // Runs after both rethrows as well as the return, so the connection is always
            // released.
            conn.disconnect()
        }
    }
}

/**
 * Converts JSONException into IOException carrying at most 200 body characters, which the generic
 * catch then wraps as ApiException(0, ...).
 */
private fun parseJsonOrThrow(text: String, path: String): JSONArray =
    try {
        JSONArray(text)
    } catch (e: JSONException) {
        throw IOException("Invalid JSON response from $path: ${text.take(200)}", e)
    }
