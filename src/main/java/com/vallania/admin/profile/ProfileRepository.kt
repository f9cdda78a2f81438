/*
 * Loads the signed-in user's profile bundle, saves profile edits through a network data source,
 * and turns JSON replies into profile, team member and phone option models. Every write goes
 * through updateSelf, which posts to the self endpoint inside executeWithRefresh, so a 401 brings
 * a session refresh and up to three delayed retries, while other failures become
 * ProfileSaveException. A bundle's profile is built by filling blanks in the self record from the
 * matching entry in the user list, and team members and phone options are then derived from it.
 * assignPhone runs a phone sync alongside the update and only logs a sync failure.
 */
package com.vallania.admin.profile

import android.util.Log
import com.vallania.admin.ApiClient
import com.vallania.admin.ApiException
import com.vallania.admin.normalizeTwilioPhone
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "Lumina/ProfileRepo"

class ProfileRepository(
    internal val network: ProfileNetworkDataSource,
) : ProfileDataRepository {
    override suspend fun loadProfileBundle(): ProfileBundle {
        // Checking the session first means no request is sent and no retry delays run when there
        // are no cookies.
        if (!network.hasCookies()) throw ProfileSaveException("No active session")
        return executeWithRefresh {
            // Because the load runs inside executeWithRefresh, a 401 during loading gets the same
            // refresh-and-retry handling as the saves.
            coroutineScope(ProfileBundleLoad(this))
        }
    }

    override suspend fun saveDraft(existing: Profile, draft: ProfileDraft): Profile {
        val body = JSONObject()
        // Fields are compared after trimming, so an edit that only adds whitespace puts nothing in
        // the body.
        val normalized = draft.trimmed()
        // Only changed fields are sent. A blank title, bio or timezone is sent as JSON null to
        // clear it, but the name is always sent as text.
        if (existing.name != normalized.name) body.put("name", normalized.name)
        if (existing.title != normalized.title) {
            body.put("title", if (normalized.title.isBlank()) JSONObject.NULL else normalized.title)
        }
        if (existing.bio != normalized.bio) {
            body.put("bio", if (normalized.bio.isBlank()) JSONObject.NULL else normalized.bio)
        }
        if (existing.timezone != normalized.timezone) {
            body.put("timezone", if (normalized.timezone.isBlank()) JSONObject.NULL else normalized.timezone)
        }
        // With nothing changed, the existing profile comes back with no request and no validation,
        // so validation only applies to drafts that differ.
        if (body.length() == 0) return existing

        // require throws IllegalArgumentException here, outside executeWithRefresh, so these
        // errors are not wrapped in ProfileSaveException.
        validateDraft(normalized)
        return updateSelf(body)
    }

    override suspend fun saveStatus(statusEmoji: String?, statusText: String?): Profile {
        val body = JSONObject()
        // Both keys are always sent, and a null argument becomes JSON null.
        body.put("statusEmoji", statusEmoji ?: JSONObject.NULL)
        body.put("statusText", statusText ?: JSONObject.NULL)
        return updateSelf(body)
    }

    override suspend fun saveAvatarColor(color: String): Profile =
        updateSelf(JSONObject().put("avatarColor", color))

    override suspend fun saveAvatarUrl(dataUri: String): Profile =
        updateSelf(JSONObject().put("avatarUrl", dataUri))

    override suspend fun assignPhone(phone: String?): Profile = coroutineScope {
        // The sync is started before the update is posted and runs at the same time.
        // coroutineScope waits for it, and a failed Result is only logged.
        val syncDeferred = async(block = ProfilePhoneSync(this@ProfileRepository))
        val profile = updateSelf(JSONObject().put("phone", phone ?: JSONObject.NULL))
        syncDeferred.await().onFailure { Log.w(TAG, "sync-phones failed after assignPhone: ${it.message}") }
        profile
    }

    private suspend fun updateSelf(body: JSONObject): Profile {
        if (!network.hasCookies()) {
            Log.e(TAG, "updateSelf: NO COOKIES — aborting")
            throw ProfileSaveException("No active session")
        }
        return executeWithRefresh {
            val response = network.post("/api/pulse/me", body)
            // After a successful post, the cached self and user-list responses are dropped, and so
            // is the phone-number list when the body carried a phone, so the next load sees the
            // change.
            val invalidate = mutableListOf("/api/pulse/me", "/api/pulse/users")
            if (body.has("phone")) invalidate.add("/api/twilio/phone-numbers")
            ApiClient.invalidateCache(*invalidate.toTypedArray())
            // A reply without a "user" object is treated as a failed save, and the raw response is
            // included in the message.
            response.optJSONObject("user")?.toProfile()
                ?: throw ProfileSaveException("Profile update returned no user — response: $response")
        }
    }

    /**
     * Runs [block], catching 401 and retrying up to 3 times with a session refresh between attempts.
     * Wraps the last failure in [ProfileSaveException] after exhausting all attempts.
     */
    private suspend fun <T> executeWithRefresh(block: suspend () -> T): T {
        // The val is assigned only in the ApiException branch. The other paths return or throw, so
        // it is always set below.
        val firstException: ApiException
        try {
            return block()
        } catch (error: ApiException) {
            firstException = error
        } catch (error: Exception) {
            Log.e(TAG, "executeWithRefresh: non-API error: ${error.javaClass.simpleName}: ${error.message}")
            throw ProfileSaveException(error.message ?: "Save failed", error)
        }

        Log.w(TAG, "executeWithRefresh: caught ApiException status=${firstException.statusCode} msg=${firstException.message}")
        // Only 401 is retried. Any other status fails at once, without a refresh.
        if (firstException.statusCode != 401) {
            throw ProfileSaveException(firstException.message ?: "Save failed", firstException)
        }

        Log.d(TAG, "executeWithRefresh: 401 — requesting silent session refresh")
        network.requestSessionRefresh()

        // Up to 3 additional attempts with escalating delays (2s, 4s, 6s)
        var lastError: Exception = firstException
        // The block runs at most four times in all. The waits are 2000, 4000 and 6000 ms, so a
        // caller can wait about 12 s before the final failure.
        for (attempt in 1..3) {
            val delayMs = attempt * 2000L
            Log.d(TAG, "executeWithRefresh: retry $attempt, waiting ${delayMs}ms")
            delay(delayMs)
            Log.d(TAG, "executeWithRefresh: retry $attempt, hasCookies=${network.hasCookies()}")
            try {
                val result = block()
                Log.d(TAG, "executeWithRefresh: retry $attempt SUCCEEDED")
                return result
            } catch (error: Exception) {
                Log.w(TAG, "executeWithRefresh: retry $attempt failed: ${error.message}")
                lastError = error
                // Refresh again before the next attempt
                if (attempt < 3) network.requestSessionRefresh()
            }
        }

        Log.e(TAG, "executeWithRefresh: all 3 retries failed")
        throw ProfileSaveException(lastError.message ?: "Save failed after refresh", lastError)
    }

    /**
     * Lengths are counted in UTF-16 chars of the trimmed draft. The timezone is not checked.
     */
    private fun validateDraft(draft: ProfileDraft) {
        require(draft.name.isNotBlank()) { "Display name is required" }
        require(draft.name.length <= 80) { "Display name is too long" }
        require(draft.title.length <= 80) { "Job title is too long" }
        require(draft.bio.length <= 280) { "Bio must be 280 characters or less" }
    }

    internal fun buildProfileBundle(me: JSONObject, numbers: JSONArray, users: JSONArray): ProfileBundle {
        // Blank or missing fields in the self record are filled from its row in the user list. The
        // resolved id then marks the current user in the team list.
        val resolvedProfile = me.mergeWith(resolveSelfRecord(me, users)).toProfile()
        val teamMembers = users.toTeamMembers(resolvedProfile.id)
        val availableNumbers = numbers.toPhoneOptions(resolvedProfile.phone, teamMembers)
        return ProfileBundle(resolvedProfile, availableNumbers, teamMembers)
    }
}

/**
 * A missing id gives 0. A phone that does not normalize becomes empty, and role and avatar color
 * get defaults when blank.
 */
internal fun JSONObject.toProfile(): Profile = Profile(
    id = optInt("id"),
    email = optStringSafe("email"),
    name = optStringSafe("name"),
    role = optStringSafe("role").ifBlank { "member" },
    title = optStringSafe("title"),
    phone = normalizeTwilioPhone(optStringSafe("phone")).orEmpty(),
    timezone = optStringSafe("timezone"),
    bio = optStringSafe("bio"),
    avatarColor = optStringSafe("avatarColor").ifBlank { "#3B82F6" },
    avatarUrl = optStringSafe("avatarUrl"),
    statusEmoji = optStringSafe("statusEmoji"),
    statusText = optStringSafe("statusText"),
    createdAt = optStringSafe("createdAt"),
)

internal fun JSONArray.toPhoneOptions(
    assignedPhone: String?,
    teamMembers: List<TeamMember>,
): List<PhoneOption> {
    val options = mutableListOf<PhoneOption>()
    // The set holds normalized numbers, so the same number in two formats appears only once.
    val seen = linkedSetOf<String>()
    for (index in 0 until length()) {
        val row = getJSONObject(index)
        // Rows whose phoneNumber does not normalize are left out.
        val phone = normalizeTwilioPhone(row.optStringSafe("phoneNumber")) ?: continue
        if (!seen.add(phone)) continue
        val owner = teamMembers.firstOrNull { normalizeTwilioPhone(it.phone) == phone }
        // With friendlyName "Main line" and an owner with a name, the label becomes "Main line •
        // Assigned to " followed by the owner's name. Without an owner, the name alone is used.
        val label = buildString {
            append(row.optStringSafe("friendlyName").ifBlank { row.optStringSafe("formatted") })
            if (owner != null && owner.name.isNotBlank()) {
                if (isNotBlank()) append(" • ")
                append("Assigned to ${owner.name}")
            }
        }.ifBlank { formatPhoneOption(phone) }
        val formatted = row.optStringSafe("formatted").ifBlank { formatPhoneOption(phone) }
        options += PhoneOption(phone = phone, formatted = formatted, label = label)
    }

    // The user's own assigned number is always listed first, even if the directory omits it.
    val assigned = normalizeTwilioPhone(assignedPhone)
    // The number is inserted at index 0 only when the directory did not already list it. Otherwise
    // it keeps its place in the directory order.
    if (assigned != null && seen.add(assigned)) {
        val owner = teamMembers.firstOrNull { normalizeTwilioPhone(it.phone) == assigned }
        options.add(
            0,
            PhoneOption(
                phone = assigned,
                formatted = formatPhoneOption(assigned),
                label = if (owner != null && owner.name.isNotBlank()) {
                    "Assigned to ${owner.name}"
                } else {
                    "Assigned Number"
                },
            )
        )
    }
    return options
}

internal fun JSONArray.toTeamMembers(currentUserId: Int): List<TeamMember> {
    val members = mutableListOf<TeamMember>()
    for (index in 0 until length()) {
        val row = getJSONObject(index)
        val phone = normalizeTwilioPhone(row.optStringSafe("phone")).orEmpty()
        val statusText = row.optStringSafe("statusText")
        members += TeamMember(
            id = row.optInt("id"),
            name = row.optStringSafe("name"),
            avatarColor = row.optStringSafe("avatarColor").ifBlank { "#3B82F6" },
            avatarUrl = row.optStringSafe("avatarUrl"),
            statusEmoji = row.optStringSafe("statusEmoji"),
            statusText = statusText,
            phone = phone,
            online = row.optBoolean("online", false) || statusText.isNotBlank() || row.optInt("id") == currentUserId,
        )
    }
    return members
}

/**
 * Missing keys, JSON null and the literal text "null" all give "". Values that are not strings are
 * converted to their text form.
 */
private fun JSONObject.optStringSafe(key: String): String {
    val value = opt(key) ?: return ""
    if (value == JSONObject.NULL) return ""
    return value.toString().takeUnless { it == "null" }.orEmpty()
}

/**
 * Returns the first row whose id matches, or whose email matches ignoring case. A self record
 * without an id gives 0, which matches rows whose id is missing or 0.
 */
internal fun resolveSelfRecord(me: JSONObject, users: JSONArray): JSONObject? {
    val meId = me.optInt("id")
    val meEmail = me.optStringSafe("email")
    for (index in 0 until users.length()) {
        val row = users.getJSONObject(index)
        if (row.optInt("id") == meId) return row
        if (meEmail.isNotBlank() && row.optStringSafe("email").equals(meEmail, ignoreCase = true)) {
            return row
        }
    }
    return null
}

internal fun JSONObject.mergeWith(fallback: JSONObject?): JSONObject {
    if (fallback == null) return this
    // Copying through toString leaves the receiver unchanged.
    val merged = JSONObject(toString())
    val keys = fallback.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val current = merged.opt(key)
        val missing = current == null || current == JSONObject.NULL ||
            (current is String && current.isBlank()) ||
            (key == "phone" && normalizeTwilioPhone(current.toString()) == null)
        if (missing) {
            merged.put(key, fallback.opt(key))
        }
    }
    return merged
}

/**
 * "+14155550123" has 11 digits and starts with 1, so it becomes "(415) 555-0123". A 10-digit
 * number is formatted the same way, and anything else is returned unchanged.
 */
private fun formatPhoneOption(phone: String): String {
    val digits = phone.filter { it.isDigit() }
    return when {
        digits.length == 11 && digits.startsWith("1") ->
            "(${digits.substring(1, 4)}) ${digits.substring(4, 7)}-${digits.substring(7)}"
        digits.length == 10 ->
            "(${digits.substring(0, 3)}) ${digits.substring(3, 6)}-${digits.substring(6)}"
        else -> phone
    }
}
