package com.vallania.admin.auth

import android.content.Context
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Stytch B2B passwordless auth client.
 *
 * Implements the **Discovery + Intermediate Session** flow, used because
 * a single email address may belong to several organisations.
 *
 * Flow:
 *
 *   1. [sendDiscoveryMagicLink] (or Google OAuth via [buildGoogleOAuthUrl])
 *      delivers a discovery token.
 *
 *   2. [authenticateDiscoveryToken] / [authenticateOAuthDiscoveryToken]
 *      validate the discovery token and return an intermediate session
 *      token plus the list of discovered organisations.
 *
 *   3. [exchangeIntermediateSession] converts the intermediate session
 *      token + the selected `organization_id` into a full B2B session.
 */
object StytchAuthClient {

    private const val TAG = "Stytch/Auth"

    /**
     * Token prefix is what controls the API host:
     *   - `public-token-test-…` → test.stytch.com
     *   - anything else → api.stytch.com
     */
    private fun getPublicToken(): String = "public-token-live-YOUR_PUBLIC_TOKEN"

    /** API host for Stytch B2B, chosen from the public token. */
    private fun getApiHost(): String {
        // Only the prefix of the token picks the host, so switching between test and live means
        // changing only getPublicToken.
        val token = getPublicToken()
        return if (token.startsWith("public-token-test-")) {
            "test.stytch.com"
        } else {
            "api.stytch.com"
        }
    }

    /** Passed to Stytch as `discovery_redirect_url` on Google OAuth
     *  discovery start. */
    const val DEEP_LINK_REDIRECT_URL: String = "https://app.example/m/authenticate"

    /** Default session length requested from Stytch: one day. */
    const val SESSION_DURATION_MINUTES: Int = 60 * 24

    /**
     * Builds the URL that starts Google OAuth discovery on Stytch's
     * public endpoint, redirecting back to [DEEP_LINK_REDIRECT_URL].
     */
    @Throws(UnsupportedEncodingException::class)
    fun buildGoogleOAuthUrl(): String {
        // Both query values are form-encoded as UTF-8, so characters such as ':' and '/' in the
        // redirect URL arrive percent-escaped.
        val token = URLEncoder.encode(getPublicToken(), "UTF-8")
        val redirect = URLEncoder.encode(DEEP_LINK_REDIRECT_URL, "UTF-8")
        return "https://${getApiHost()}/v1/b2b/public/oauth/google/discovery/start" +
            "?public_token=$token&discovery_redirect_url=$redirect"
    }

    /**
     * Step 1 — send a discovery magic link email.
     */
    suspend fun sendDiscoveryMagicLink(email: String) {
        // The request runs on Dispatchers.IO because post blocks on HttpURLConnection; callers can
        // suspend from the main thread.
        withContext(Dispatchers.IO, StytchSendDiscoveryMagicLink(email))
    }

    /**
     * Step 2 (Google OAuth variant) — exchange the token from the OAuth
     * redirect to [DEEP_LINK_REDIRECT_URL] for an intermediate session
     * + the list of discovered orgs.
     */
    suspend fun authenticateOAuthDiscoveryToken(token: String): DiscoveryAuthResult =
        withContext(Dispatchers.IO, StytchAuthenticateOAuthDiscoveryToken(token))

    /**
     * Step 2 (magic link variant) — exchange the discovery token from
     * the magic-link email for an intermediate session + the list of
     * discovered orgs.
     */
    suspend fun authenticateDiscoveryToken(token: String): DiscoveryAuthResult =
        withContext(Dispatchers.IO, StytchAuthenticateDiscoveryToken(token))

    /**
     * Step 3 — given the intermediate session token plus the
     * organisation the user picked from
     * [DiscoveryAuthResult.discoveredOrganizations], exchange for a
     * full B2B session.
     */
    suspend fun exchangeIntermediateSession(
        intermediateSessionToken: String,
        organizationId: String,
        sessionDurationMinutes: Int = SESSION_DURATION_MINUTES,
    ): ExchangeResult = withContext(
        Dispatchers.IO,
        StytchExchangeIntermediateSession(
            organizationId,
            intermediateSessionToken,
            sessionDurationMinutes,
        ),
    )

    /**
     * Refresh an existing B2B session using the long-lived opaque
     * [sessionToken].
     */
    suspend fun refreshSession(
        sessionToken: String,
        sessionDurationMinutes: Int = SESSION_DURATION_MINUTES,
    ): ExchangeResult = withContext(
        Dispatchers.IO,
        StytchRefreshSession(sessionToken, sessionDurationMinutes),
    )

    /**
     * Revoke a session server-side.
     */
    suspend fun revokeSession(sessionToken: String) =
        withContext(Dispatchers.IO, StytchRevokeSession(sessionToken))

    /**
     * Session refresher.
     *
     *   - If the cached sessionJwt is still fresh, returns it as-is.
     *   - Otherwise refreshes with the on-disk sessionToken and saves
     *     the result, falling back to the stored memberId /
     *     organizationId / email where the response leaves them empty.
     *   - On a 401 from Stytch, wipes [StytchSession] and returns null.
     *   - On any other failure, keeps the session and returns the
     *     on-disk JWT.
     *
     * @return A fresh sessionJwt, the prior sessionJwt, or null.
     */
    suspend fun ensureFreshJwt(ctx: Context): String? {
        // A fresh cached JWT is returned without touching the network, so a refresh happens only
        // once the stored JWT is no longer fresh.
        if (StytchSession.isJwtFresh(ctx)) {
            return StytchSession.jwt(ctx)
        }
        // With no stored session token there is nothing to refresh with; this returns null and
        // leaves the stored session as it is.
        val token = StytchSession.token(ctx) ?: return null
        return try {
            val refreshed = refreshSession(token)
            // The refreshed token replaces the stored one here; blank member or organisation ids
            // and a null email in the response keep the values already saved.
            StytchSession.save(
                ctx = ctx,
                sessionJwt = refreshed.sessionJwt,
                sessionToken = refreshed.sessionToken,
                memberId = refreshed.memberId.ifBlank { StytchSession.memberId(ctx).orEmpty() },
                organizationId = refreshed.organizationId.ifBlank { StytchSession.organizationId(ctx).orEmpty() },
                email = refreshed.emailAddress ?: StytchSession.email(ctx),
            )
            refreshed.sessionJwt
        } catch (e: StytchAuthException) {
            // 401 = Stytch rejected the sessionToken itself. Wipe and
            // force re-login. Anything else keeps the current JWT.
            if (e.code == 401) {
                Log.w(TAG, "ensureFreshJwt: session rejected (401: ${e.message}); clearing session")
                StytchSession.clear(ctx)
                null
            } else {
                Log.w(TAG, "ensureFreshJwt: transient refresh failure (${e.code}: ${e.message}); keeping session")
                StytchSession.jwt(ctx)
            }
        } catch (e: Exception) {
            // Network/IO error — never wipe; hand back the cached JWT.
            Log.w(TAG, "ensureFreshJwt: refresh error (${e.message}); keeping session, using on-disk JWT")
            // This may hand back a JWT that is no longer fresh; callers must be ready for the
            // server to reject it.
            StytchSession.jwt(ctx)
        }
    }

    // ============================ internals ============================

    /**
     * POST to Stytch using HTTP Basic auth where
     * username = public token and password = empty.
     */
    internal fun post(path: String, body: JSONObject): JSONObject {
        // The system property "lumina.stytch.base_url" points the API elsewhere (tests: a local server).
        val url = URL((System.getProperty("lumina.stytch.base_url") ?: "https://${getApiHost()}") + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            // Hard-fail upfront when the public token is blank.
            val pubToken = getPublicToken()
            // This check runs inside apply, after openConnection but before any bytes are written,
            // so a blank token fails with code -1 and no request is sent.
            if (pubToken.isBlank()) {
                throw StytchAuthException(
                    code = -1,
                    stytchCode = "missing_token",
                    message = "STYTCH_PUBLIC_TOKEN is not configured in BuildConfig.",
                )
            }
            // Authorization: Basic base64("<public_token>:") — empty password.
            val basic = Base64.encodeToString(
                "$pubToken:".toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP,
            )
            setRequestProperty("Authorization", "Basic $basic")
        }
        try {
            // Writing the body opens the connection; reading responseCode afterwards then blocks,
            // bounded by the 15-second read timeout set above.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            val code = conn.responseCode
            // Only 2xx responses are read from inputStream; any other code reads errorStream,
            // which may be null, so the body then falls back to an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8).use { it?.readText() ?: "" }
            if (code !in 200..299) {
                // A non-JSON error body still throws with the HTTP code: type falls back to
                // "stytch_<code>" and message to the first 200 characters of the raw body.
                val err = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
                throw StytchAuthException(
                    code = code,
                    stytchCode = err.optString("error_type", "stytch_$code"),
                    message = err.optString("error_message", text.take(200)),
                )
            }
            // A 2xx body that is empty or not JSON throws JSONException here rather than
            // StytchAuthException.
            return JSONObject(text)
        } finally {
            // Runs on success, on a thrown StytchAuthException and on IO errors alike, so every
            // path releases the connection.
            conn.disconnect()
        }
    }

    // ============================ types ============================

    /** A single organisation returned by the discovery endpoint. */
    data class DiscoveredOrg(
        val organizationId: String,
        val organizationSlug: String,
        val organizationName: String,
    )

    /**
     * Result of discovery token authentication.
     *
     * [intermediateSessionToken] is the opaque string to pass into
     * [exchangeIntermediateSession].
     */
    data class DiscoveryAuthResult(
        val intermediateSessionToken: String,
        val emailAddress: String,
        val discoveredOrganizations: List<DiscoveredOrg>,
    )

    /**
     * Result of [exchangeIntermediateSession] and [refreshSession].
     *
     * [ExchangeResult.sessionJwt] is the session JWT;
     * [ExchangeResult.sessionToken] is the long-lived opaque value
     * used for refresh.
     */
    data class ExchangeResult(
        val sessionJwt: String,
        val sessionToken: String,
        val memberId: String,
        val organizationId: String,
        val emailAddress: String?,
    )

}
