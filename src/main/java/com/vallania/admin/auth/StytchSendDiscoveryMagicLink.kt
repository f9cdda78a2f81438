/*
 * Posts the email as JSON to the backend magic-link endpoint and returns normally on any 2xx
 * status. Any other status becomes a StytchAuthException with that status, a fixed code, and the
 * server's "error" text or a default message. The connection is disconnected whether the call
 * succeeds or throws.
 */
package com.vallania.admin.auth

import com.vallania.admin.ApiClient
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class StytchSendDiscoveryMagicLink(
    private val email: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val url = URL(ApiClient.baseUrl + "/api/auth/mobile/magic-link")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod   = "POST"
        conn.connectTimeout  = 15000
        conn.readTimeout     = 15000
        conn.doOutput        = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept",       "application/json")
        try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(JSONObject().put("email", email).toString())
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                // Without an error body this reads as empty, which JSONObject cannot parse, so the
                // catch below supplies the default message.
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                val msg = try {
                    JSONObject(err).optString("error", "Couldn't send the sign-in link.")
                } catch (_: Exception) {
                    "Couldn't send the sign-in link."
                }
                throw StytchAuthException(code, "magic_link_send_failed", msg)
            }
        } finally {
            // This runs after a failure too, including the exception thrown above.
            conn.disconnect()
        }
    }
}
