package com.vallania.admin.auth

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Step 2 (Google OAuth): authenticates the discovery token of the OAuth redirect. One blocking POST to Stytch's B2B
 * API on whatever dispatcher invokes it; a non-2xx answer throws [StytchAuthException] (see
 * [StytchAuthClient.post]).
 */
internal class StytchAuthenticateOAuthDiscoveryToken(
    private val token: String,
) : suspend (CoroutineScope) -> StytchAuthClient.DiscoveryAuthResult {

    override suspend fun invoke(scope: CoroutineScope): StytchAuthClient.DiscoveryAuthResult {
        // Only the endpoint and the body key differ from the magic-link path; both answers go
        // through parseDiscoveryResult.
        val resp = StytchAuthClient.post("/sdk/v1/b2b/oauth/discovery/authenticate", JSONObject().put("discovery_oauth_token", token))
        return parseDiscoveryResult(resp)
    }
}
