package com.vallania.admin.profile

import android.util.Log
import com.vallania.admin.ApiClient
import com.vallania.admin.ApiException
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
        if (!network.hasCookies()) throw ProfileSaveException("No active session")
        return executeWithRefresh {
            coroutineScope(ProfileRepositoryLoadProfileBundleClosure2x1(this))
        }
    }

    override suspend fun saveDraft(existing: Profile, draft: ProfileDraft): Profile {
        val body = JSONObject()
        val normalized = draft.trimmed()
        if (existing.name != normalized.name) body.put("name", normalized.name)
        if (existing.title != normalized.title) {
            // A blank value is sent as JSON null, which clears the field rather than storing an
            // empty string.
            body.put("title", if (normalized.title.isBlank()) JSONObject.NULL else normalized.title)
        }
        if (existing.bio != normalized.bio) {
            body.put("bio", if (normalized.bio.isBlank()) JSONObject.NULL else normalized.bio)
        }
        if (existing.timezone != normalized.timezone) {
            body.put("timezone", if (normalized.timezone.isBlank()) JSONObject.NULL else normalized.timezone)
        }
        // An unchanged draft makes no request and returns the existing profile, so validation is
        // skipped for it too.
        if (body.length() == 0) return existing

        // Validation runs on the trimmed values, so surrounding spaces don't count toward the
        // length limits.
        validateDraft(normalized)
        return updateSelf(body)
    }

    override suspend fun saveStatus(statusEmoji: String?, statusText: String?): Profile {
        val body = JSONObject()
        // Both keys are always sent; a null argument clears that part of the status.
        body.put("statusEmoji", statusEmoji ?: JSONObject.NULL)
        body.put("statusText", statusText ?: JSONObject.NULL)
        return updateSelf(body)
    }

    override suspend fun saveAvatarColor(color: String): Profile =
        updateSelf(JSONObject().put("avatarColor", color))

    override suspend fun saveAvatarUrl(dataUri: String): Profile =
        updateSelf(JSONObject().put("avatarUrl", dataUri))

    override suspend fun assignPhone(phone: String?): Profile = coroutineScope {
        // The sync job starts alongside the update; its failure is only logged and never fails the
        // phone assignment.
        val syncDeferred = async(block = ProfileRepositoryAssignPhoneSyncJobClosure2x1(this@ProfileRepository))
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
            val invalidate = mutableListOf("/api/pulse/me", "/api/pulse/users")
            // The phone-number list is invalidated only when the phone changed, since assignments
            // affect which numbers appear as available.
            if (body.has("phone")) invalidate.add("/api/twilio/phone-numbers")
            ApiClient.invalidateCache(*invalidate.toTypedArray())
            // A response without a user object counts as a failure even though the request itself
            // succeeded.
            response.optJSONObject("user")?.toProfile()
                ?: throw ProfileSaveException("Profile update returned no user — response: $response")
        }
    }

    /**
     * Runs [block], catching 401 and retrying up to 3 times with a session refresh between attempts.
     * Wraps the last failure in [ProfileSaveException] after exhausting all attempts.
     */
    private suspend fun <T> executeWithRefresh(block: suspend () -> T): T {
        // Only ApiException gets the refresh path; any other exception is wrapped at once and
        // never retried.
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
        // Only a 401 is treated as an expired session; every other API status fails immediately
        // without a refresh or retry.
        if (firstException.statusCode != 401) {
            throw ProfileSaveException(firstException.message ?: "Save failed", firstException)
        }

        Log.d(TAG, "executeWithRefresh: 401 — requesting silent session refresh")
        network.requestSessionRefresh()

        // Up to 3 additional attempts with escalating delays (2s, 4s, 6s)
        var lastError: Exception = firstException
        for (attempt in 1..3) {
            // Delays grow linearly, 2000, 4000 and 6000 ms, so a call that keeps failing waits 12
            // s in all before the final throw.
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

    private fun validateDraft(draft: ProfileDraft) {
        require(draft.name.isNotBlank()) { "Display name is required" }
        require(draft.name.length <= 80) { "Display name is too long" }
        require(draft.title.length <= 80) { "Job title is too long" }
        require(draft.bio.length <= 280) { "Bio must be 280 characters or less" }
    }

    internal fun buildProfileBundle(me: JSONObject, numbers: JSONArray, users: JSONArray): ProfileBundle {
        // The self record from the user list is merged into the "me" object before conversion, and
        // the merged profile's id then excludes self from the team members.
        val resolvedProfile = me.mergeWith(me.resolveSelfRecord(users)).toProfile()
        val teamMembers = users.toTeamMembers(resolvedProfile.id)
        val availableNumbers = numbers.toPhoneOptions(resolvedProfile.phone, teamMembers)
        return ProfileBundle(resolvedProfile, availableNumbers, teamMembers)
    }
}
