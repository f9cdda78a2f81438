package com.vallania.admin.auth

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONObject

/**
 * Step 2 (magic link): authenticates the discovery token from the email link. One blocking POST to Stytch's B2B
 * API on whatever dispatcher invokes it; a non-2xx answer throws [StytchAuthException] (see
 * [StytchAuthClient.post]).
 */
internal class StytchAuthenticateDiscoveryToken(
    private val token: String,
) : suspend (CoroutineScope) -> StytchAuthClient.DiscoveryAuthResult {

    override suspend fun invoke(scope: CoroutineScope): StytchAuthClient.DiscoveryAuthResult {
        // The token goes in the body under discovery_magic_links_token. The answer has the same
        // shape as the OAuth discovery answer.
        val resp = StytchAuthClient.post("/sdk/v1/b2b/magic_links/discovery/authenticate", JSONObject().put("discovery_magic_links_token", token))
        return parseDiscoveryResult(resp)
    }
}

/** Reads a discovery answer (magic link or OAuth), wrapped in "data" by the SDK endpoints. */
internal fun parseDiscoveryResult(resp: JSONObject): StytchAuthClient.DiscoveryAuthResult {
    // Falls back to the top-level object when there is no data wrapper, so both response shapes
    // parse.
    val data = resp.optJSONObject("data") ?: resp
    // A missing organizations array yields an empty list rather than an error.
    val orgs = data.optJSONArray("discovered_organizations") ?: JSONArray()
    return StytchAuthClient.DiscoveryAuthResult(
        intermediateSessionToken = data.optString("intermediate_session_token"),
        emailAddress = data.optString("email_address"),
        discoveredOrganizations = (0 until orgs.length()).mapNotNull { i ->
            // Entries without an organization (such as pending invites elsewhere) are skipped.
            val org = orgs.optJSONObject(i)?.optJSONObject("organization") ?: return@mapNotNull null
            // Missing id, slug or name fields come through as empty strings, since optString
            // defaults to empty.
            StytchAuthClient.DiscoveredOrg(
                organizationId = org.optString("organization_id"),
                organizationSlug = org.optString("organization_slug"),
                organizationName = org.optString("organization_name"),
            )
        },
    )
}
