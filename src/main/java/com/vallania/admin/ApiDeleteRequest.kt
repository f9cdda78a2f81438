/*
 * Issues an HTTP DELETE against ApiClient.baseUrl plus the path and turns the reply into a
 * JSONObject, routing timing, logging and request records through ApiClient helpers. The instance
 * is itself a suspend function of a CoroutineScope, so callers invoke it like a lambda; the scope
 * argument is not used. A non-2xx status becomes an ApiException carrying that status, and any
 * other failure is rewrapped as an ApiException with status 0. The connection is disconnected in
 * finally on every path.
 */
package com.vallania.admin

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException
import org.json.JSONObject

/** Sends a DELETE request for [path]; a blank response body yields an empty JSON object. */
internal class ApiDeleteRequest(private val path: String) : suspend (CoroutineScope) -> JSONObject {

    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        val fullUrl = ApiClient.baseUrl + path
        // Appending nanoTime gives each call its own RUM resource key, so two deletes of the same
        // path do not share one start/stop pair.
        val resourceKey = "DELETE:$path:${System.nanoTime()}"
        // Cookie info is taken before connecting, so every log line reports the cookie state the
        // request was sent with.
        val beforeInfo = ApiClient.cookieInfo(fullUrl)
        val t0 = System.currentTimeMillis()
        val conn = ApiClient.getConnection(fullUrl, "DELETE")
        ApiClient.startRumResource(resourceKey, "DELETE", fullUrl)
        try {
            conn.connect()
            val status = conn.responseCode
            if (status !in 200..299) {
                val elapsed = System.currentTimeMillis() - t0
                Log.w("Lumina/API", "DELETE $path → $status (${elapsed}ms, cookie=$beforeInfo)")
                throw ApiException(status, "HTTP $status")
            }
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use {
                it.readText()
            }
            val elapsed = System.currentTimeMillis() - t0
            val size = ApiClient.fmtSize(body.length)
            Log.d("Lumina/API", "DELETE $path → $status ($size, ${elapsed}ms, cookie=$beforeInfo)")
            ApiClient.recordRequest("DELETE", path, status, elapsed, body.length)
            ApiClient.stopRumResource(resourceKey, path, status, elapsed)
            // An empty or whitespace-only body returns an empty object instead of failing to
            // parse. The IOException thrown on bad JSON is caught by the generic handler below and
            // reaches the caller as ApiException with status 0.
            return try {
                if (body.isBlank()) JSONObject() else JSONObject(body)
            } catch (e: JSONException) {
                throw IOException("Invalid JSON response from $path: ${body.take(200)}", e)
            }
        } catch (e: ApiException) {
            val elapsed = System.currentTimeMillis() - t0
            ApiClient.stopRumResourceWithError(resourceKey, path, e, elapsed)
            ApiClient.addRumError(path, e)
            ApiClient.recordRequest("DELETE", path, e.statusCode, elapsed, 0, e.message)
            throw e
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - t0
            Log.e("Lumina/API", "DELETE $path failed (${elapsed}ms, cookie=$beforeInfo): ${e.message}")
            ApiClient.stopRumResourceWithError(resourceKey, path, e, elapsed)
            ApiClient.addRumError(path, e)
            ApiClient.recordRequest("DELETE", path, 0, elapsed, 0, e.message)
            throw ApiException(0, e.message ?: "Network error")
        } finally {
            conn.disconnect()
        }
    }
}
