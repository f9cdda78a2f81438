package com.vallania.admin.auth

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Revokes the session server-side. One blocking POST to Stytch's B2B API; a non-2xx answer throws
 * [StytchAuthException].
 */
internal class StytchRevokeSession(
    private val sessionToken: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The response body is ignored; only a thrown exception signals that the revoke failed.
        StytchAuthClient.post("/sdk/v1/b2b/sessions/revoke", JSONObject().put("session_token", sessionToken))
    }
}
