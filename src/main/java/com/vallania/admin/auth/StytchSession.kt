package com.vallania.admin.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log

import androidx.core.content.edit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

/**
 * Persists the Stytch session via plain `SharedPreferences` (MODE_PRIVATE).
 *
 * Session shape (what we store):
 *  - session_jwt    : the session JWT.
 *  - jwt_exp_ms     : epoch ms from the JWT `exp` claim — for freshness checks.
 *  - session_token  : the session token.
 *  - member_id      : member id.
 *  - organization_id: organization id.
 *  - email          : the signed-in email, lowercased.
 */
object StytchSession {

    private const val PREFS = "lumina_stytch_session"
    private const val K_JWT = "session_jwt"
    private const val K_TOKEN = "session_token"
    private const val K_EXP_MS = "jwt_exp_ms"
    private const val K_MEMBER_ID = "member_id"
    private const val K_ORG_ID = "organization_id"
    private const val K_EMAIL = "email"

    /** Headroom before expiry under which the JWT no longer counts as fresh (60s). */
    const val REFRESH_BEFORE_MS: Long = 60_000

    private val _present = MutableStateFlow(false)
    val present: StateFlow<Boolean> = _present.asStateFlow()

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns false and leaves stored values untouched when either token is blank; the flow only
     * becomes true on a real write.
     */
    fun save(
        ctx: Context,
        sessionJwt: String,
        sessionToken: String,
        memberId: String,
        organizationId: String,
        email: String?,
    ): Boolean {
        // Refuse to write an incomplete token pair so it can't overwrite
        // a session we already had.
        if (sessionJwt.isBlank() || sessionToken.isBlank()) {
            Log.w(
                "Lumina/StytchSession",
                "save() refused: jwt=${sessionJwt.length}b token=${sessionToken.length}b — leaving session empty",
            )
            return false
        }
        // Decoded before the edit so a malformed JWT still saves, with expiry stored as 0.
        val expMs = decodeExpMs(sessionJwt)
        prefs(ctx).edit {
            putString(K_JWT, sessionJwt)
            putString(K_TOKEN, sessionToken)
            putLong(K_EXP_MS, expMs)
            putString(K_MEMBER_ID, memberId)
            putString(K_ORG_ID, organizationId)
            // The email is stored lowercased.
            if (email != null) putString(K_EMAIL, email.lowercase())
        }
        _present.value = true
        return true
    }

    fun hydrate(ctx: Context) {
        // Call at startup so the flow reflects what persisted storage already holds, since it
        // starts false.
        _present.value = hasSession(ctx)
    }

    // Public read-API for the stored bundle.
    fun jwt(ctx: Context): String? = prefs(ctx).getString(K_JWT, null)
    fun token(ctx: Context): String? = prefs(ctx).getString(K_TOKEN, null)
    @Suppress("unused") fun memberId(ctx: Context): String? = prefs(ctx).getString(K_MEMBER_ID, null)
    @Suppress("unused") fun organizationId(ctx: Context): String? = prefs(ctx).getString(K_ORG_ID, null)
    fun email(ctx: Context): String? = prefs(ctx).getString(K_EMAIL, null)
    /** Epoch ms when the current JWT expires (0 if unknown). Used by [isJwtFresh]. */
    @Suppress("unused") fun jwtExpiresAtMs(ctx: Context): Long = prefs(ctx).getLong(K_EXP_MS, 0L)

    /**
     * Both values must be non-blank; a stored token without a JWT does not count as a session.
     */
    fun hasSession(ctx: Context): Boolean = !token(ctx).isNullOrBlank() && !jwt(ctx).isNullOrBlank()

    /** True if the current JWT is still good for more than [REFRESH_BEFORE_MS]. */
    @Suppress("unused") fun isJwtFresh(ctx: Context): Boolean {
        val jwt = jwt(ctx) ?: return false
        if (jwt.isBlank()) return false
        val expMs = jwtExpiresAtMs(ctx)
        // With an unknown expiry of 0 this is always false, forcing a refresh. Example: exp
        // 100_000 ms ahead is fresh, 50_000 ahead is not.
        return expMs - System.currentTimeMillis() > REFRESH_BEFORE_MS
    }

    fun clear(ctx: Context) {
        // Wipes every key in this file, including email, not just the tokens.
        prefs(ctx).edit().clear().apply()
        _present.value = false
    }

    private fun decodeExpMs(jwt: String): Long {
        // Token shape: header.payload.signature, base64url-encoded JSON.
        // We just need the `exp` claim (seconds since epoch).
        return try {
            val parts = jwt.split('.')
            // Fewer than two segments means no payload to read.
            if (parts.size < 2) return 0L
            val payloadJson = String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                Charsets.UTF_8,
            )
            // Seconds to ms: exp 1_700_000_000 becomes 1_700_000_000_000; absent exp gives 0.
            JSONObject(payloadJson).optLong("exp", 0L) * 1000L
        } catch (_: Exception) {
            0L
        }
    }
}
