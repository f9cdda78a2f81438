package com.vallania.admin.auth

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Refreshes the session: authenticates the long-lived session token, which extends the session and
 * returns a new JWT. One blocking POST to Stytch's B2B API; a non-2xx answer (401 when Stytch
 * rejects the token) throws [StytchAuthException].
 */
internal class StytchRefreshSession(
    private val sessionToken: String,
    private val sessionDurationMinutes: Int,
) : suspend (CoroutineScope) -> StytchAuthClient.ExchangeResult {

    override suspend fun invoke(scope: CoroutineScope): StytchAuthClient.ExchangeResult {
        // Nothing from the response is kept here; the new session_jwt reaches the caller only
        // through the returned result.
        val resp = StytchAuthClient.post(
            "/sdk/v1/b2b/sessions/authenticate",
            JSONObject()
                .put("session_token", sessionToken)
                .put("session_duration_minutes", sessionDurationMinutes),
        )
        return parseSessionResult(resp)
    }
}
