package com.vallania.admin.profile

import com.vallania.admin.ApiClient
import com.vallania.admin.ApiException
import com.vallania.admin.LuminaApp
import com.vallania.admin.auth.StytchAuthClient
import com.vallania.admin.auth.StytchSession
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import org.json.JSONObject

/**
 * [ProfileNetworkDataSource] backed by a Ktor [HttpClient].
 *
 * Every request goes through [call], which first lets
 * [StytchAuthClient.ensureFreshJwt] refresh the session JWT, then runs the
 * request and maps HTTP error responses ([ResponseException]) to a typed
 * [ApiException].
 */
class KtorProfileDataSource(private val client: HttpClient) : ProfileNetworkDataSource {

    override suspend fun get(path: String): JSONObject = call {
        JSONObject(client.get(path).body<String>())
    }

    override suspend fun post(path: String, body: JSONObject?): JSONObject = call {
        val response = client.post(path) {
            // With a null body, no body is set and the POST goes out without one.
            if (body != null) {
                setBody(body.toString())
            }
        }
        val text = response.body<String>()
        // An empty or whitespace-only reply becomes an empty object, because JSONObject would
        // throw on it.
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    override suspend fun put(path: String, body: JSONObject): JSONObject = call {
        JSONObject(
            client.put(path) {
                setBody(body.toString())
            }.body<String>(),
        )
    }

    /**
     * This checks for a stored session rather than cookies, so the answer depends on the saved
     * session alone.
     */
    override fun hasCookies(): Boolean =
        StytchSession.hasSession(LuminaApp.instance)

    override fun requestSessionRefresh() {
        ApiClient.onRefreshSession?.invoke()
    }

    /**
     * Runs [block] after a JWT refresh, mapping HTTP error responses to
     * [ApiException].
     */
    private suspend fun <T> call(block: suspend () -> T): T {
        val ctx = LuminaApp.instance
        // The JWT refresh finishes before the request, and it runs outside the try, so its
        // failures are not turned into ApiException.
        StytchAuthClient.ensureFreshJwt(ctx)
        return try {
            block()
        } catch (e: ResponseException) {
            // Keeps the HTTP status code; a null message becomes, for example, "HTTP 404".
            throw ApiException(e.response.status.value, e.message ?: "HTTP ${e.response.status.value}")
        }
    }
}
