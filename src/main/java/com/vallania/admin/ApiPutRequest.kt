/*
 * Runs one PUT of a JSON body against ApiClient.baseUrl + path, inside the IO context that
 * ApiClient.put supplies. A 2xx response with a JSON or blank body becomes a JSONObject. A 3xx, an
 * HTML page or an HTML error body is treated as a lost session and thrown as ApiException(401),
 * and other errors keep their status. Outcomes inside the try are reported to recordRequest and
 * the RUM resource, and the connection is disconnected in finally.
 */
package com.vallania.admin

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException
import org.json.JSONObject

/** Execute an HTTP PUT with a JSON body and return the parsed JSONObject. */
internal class ApiPutRequest(
    private val path: String,
    private val body: JSONObject,
    private val allowSessionRefresh: Boolean,
) : suspend (CoroutineScope) -> JSONObject {

    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        val url = ApiClient.baseUrl + path
        // The nanoTime suffix gives two PUTs to the same path distinct RUM keys.
        val rumKey = "PUT:$path:${System.nanoTime()}"
        // Computed before getConnection, so logs show the token held before any refresh made
        // there.
        val sentCookie = ApiClient.cookieInfo(url)
        val startMs = System.currentTimeMillis()
        val conn = ApiClient.getConnection(url, "PUT")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The resource opens after getConnection, so a failure inside getConnection throws out of
        // invoke before any RUM, log record or finally block applies.
        ApiClient.startRumResource(rumKey, "PUT", url)

        return try {
            val bodyBytes = body.toString().toByteArray(Charsets.UTF_8)
            conn.doOutput = true
            // The length is the UTF-8 byte count, not the string length: "é" is one character but
            // two bytes, and the declared length must match what is written.
            conn.setFixedLengthStreamingMode(bodyBytes.size)
            conn.outputStream.use { it.write(bodyBytes) }

            // Reading responseCode sends the request and waits for the reply; a network failure
            // here reaches the generic catch and becomes ApiException(0).
            val code = conn.responseCode
            ApiClient.saveCookies(conn, url)

            // ── Redirect = authentication failure ──
            if (code in 300..399) {
                val ms = System.currentTimeMillis() - startMs
                val loc = conn.getHeaderField("Location")?.take(80)
                Log.w("Lumina/API", "PUT $path → $code redirect (${ms}ms, cookie=$sentCookie, location=$loc)")
                // When the caller will refresh and retry, the expiry callback is held back, so it
                // fires only if the retry also fails.
                if (!allowSessionRefresh) ApiClient.fireSessionExpired()
                // The ApiException handler below catches this, records it with status 401 and
                // rethrows it unchanged.
                throw ApiException(401, "Session expired — authenticating...")
            }

            // ── Success path ──
            if (code in 200..299) {
                val rawBody = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { it.readText() }
                val trimmed = rawBody.trimStart()
                // An HTML page with a 2xx status is handled like the redirect case, as a lost
                // session.
                if (trimmed.startsWith("<!DOCTYPE") || trimmed.startsWith("<html")) {
                    val ms = System.currentTimeMillis() - startMs
                    Log.w("Lumina/API", "PUT $path → $code but HTML body (${ms}ms, cookie=$sentCookie)")
                    if (!allowSessionRefresh) ApiClient.fireSessionExpired()
                    throw ApiException(401, "Session expired — authenticating...")
                }
                val ms = System.currentTimeMillis() - startMs
                Log.d("Lumina/API", "PUT $path → $code (${ApiClient.fmtSize(rawBody.length)}, ${ms}ms, cookie=$sentCookie)")
                // The recorded size counts characters of the decoded body.
                ApiClient.recordRequest("PUT", path, code, ms, rawBody.length)
                ApiClient.stopRumResource(rumKey, path, code, ms)
                // A blank 2xx body, such as an empty reply, gives an empty JSONObject.
                if (rawBody.isBlank()) return JSONObject()
                return try {
                    JSONObject(rawBody)
                } catch (e: JSONException) {
                    // The message keeps the first 200 characters of the body; the generic catch
                    // below turns this into ApiException(0).
                    throw IOException("Invalid JSON response from $path: ${rawBody.take(200)}", e)
                }
            }

            // ── Error path ──
            val errBody = try {
                // errorStream can be null, and a read failure also gives null; the message then
                // falls back to "HTTP <code>".
                conn.errorStream?.bufferedReader()?.readText()
            } catch (e: Exception) { null }

            // Only a body that starts with <!DOCTYPE counts as HTML here; a body starting with
            // <html is handled as an ordinary error.
            val isHtml = errBody?.trimStart()?.startsWith("<!DOCTYPE") == true
            val bodyLabel = if (isHtml) "HTML response" else ApiClient.fmtSize(errBody?.length ?: 0)
            val ms = System.currentTimeMillis() - startMs
            Log.w("Lumina/API", "PUT $path → $code ($bodyLabel, ${ms}ms, cookie=$sentCookie)")

            if (isHtml) {
                if (!allowSessionRefresh) ApiClient.fireSessionExpired()
                throw ApiException(401, "Session expired — authenticating...")
            } else {
                // Example: a 404 with a JSON error body is thrown as ApiException(404, that body).
                throw ApiException(code, errBody ?: "HTTP $code")
            }
        } catch (e: ApiException) {
            ApiClient.stopRumResourceWithError(rumKey, path, e, System.currentTimeMillis() - startMs)
            // The status comes from the exception, so session failures are recorded as 401 with a
            // size of 0.
            ApiClient.addRumError(path, e); ApiClient.recordRequest("PUT", path, e.statusCode, System.currentTimeMillis() - startMs, 0, e.message)
            throw e
        } catch (e: Exception) {
            val ms = System.currentTimeMillis() - startMs
            Log.e("Lumina/API", "PUT $path failed (${ms}ms, cookie=$sentCookie): ${e.javaClass.simpleName}: ${e.message}", e)
            ApiClient.stopRumResourceWithError(rumKey, path, e, ms)
            ApiClient.addRumError(path, e); ApiClient.recordRequest("PUT", path, 0, ms, 0, e.message)
            // Status 0 marks a failure without a usable HTTP answer, such as a timeout or an
            // unparseable body.
            throw ApiException(0, e.message ?: "Network error")
        } finally { conn.disconnect() }
    }
}
