package com.vallania.admin.auth

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Step 3: exchanges the intermediate session token for a full session in the chosen organisation.
 * One blocking POST to Stytch's B2B API; a non-2xx answer throws [StytchAuthException].
 */
internal class StytchExchangeIntermediateSession(
    private val organizationId: String,
    private val intermediateSessionToken: String,
    private val sessionDurationMinutes: Int,
) : suspend (CoroutineScope) -> StytchAuthClient.ExchangeResult {

    override suspend fun invoke(scope: CoroutineScope): StytchAuthClient.ExchangeResult {
        // session_duration_minutes is sent exactly as given, with no bounds check here.
        val resp = StytchAuthClient.post(
            "/sdk/v1/b2b/discovery/intermediate_sessions/exchange",
            JSONObject()
                .put("intermediate_session_token", intermediateSessionToken)
                .put("organization_id", organizationId)
                .put("session_duration_minutes", sessionDurationMinutes),
        )
        // Shares parseSessionResult with the refresh call, so both return the same ExchangeResult
        // shape.
        return parseSessionResult(resp)
    }
}

/**
 * Reads a session response (exchange or session authenticate), wrapped in "data" by the SDK
 * endpoints; member and organisation ids fall back from the top level to the member object.
 */
internal fun parseSessionResult(resp: JSONObject): StytchAuthClient.ExchangeResult {
    // Without a data wrapper, the top-level object is read directly.
    val data = resp.optJSONObject("data") ?: resp
    // member may be absent. Then ids that are blank at the top level stay empty, and emailAddress
    // is null.
    val member = data.optJSONObject("member")
    return StytchAuthClient.ExchangeResult(
        sessionJwt = data.optString("session_jwt"),
        sessionToken = data.optString("session_token"),
        memberId = data.optString("member_id").ifBlank { member?.optString("member_id").orEmpty() },
        organizationId = data.optString("organization_id").ifBlank { member?.optString("organization_id").orEmpty() },
        emailAddress = member?.optString("email_address")?.takeIf { it.isNotBlank() },
    )
}
