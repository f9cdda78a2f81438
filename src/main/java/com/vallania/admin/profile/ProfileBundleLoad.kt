/*
 * Loads a profile bundle by starting three GET requests concurrently in the caller's scope,
 * awaiting them, and passing the results to the repository's bundle builder. Only the user request
 * is required: a failed call or a response without a user object surfaces as an exception.
 */
package com.vallania.admin.profile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONArray

internal class ProfileBundleLoad(
    private val repository: ProfileRepository,
) : suspend (CoroutineScope) -> ProfileBundle {
    override suspend fun invoke(scope: CoroutineScope): ProfileBundle {
        val meDeferred = scope.async {
            repository.network.get("/api/pulse/me")
                .optJSONObject("user")
                ?: throw ProfileSaveException("Profile response was missing a user")
        }
        // Phone numbers and users are optional: any failure yields an empty list.
        val numbersDeferred = scope.async {
            runCatching {
                repository.network.get("/api/twilio/phone-numbers")
                    .optJSONArray("numbers") ?: JSONArray()
            }.getOrDefault(JSONArray())
        }
        val usersDeferred = scope.async {
            runCatching {
                repository.network.get("/api/pulse/users")
                    .optJSONArray("users") ?: JSONArray()
            }.getOrDefault(JSONArray())
        }

        // The requests are already running, so awaiting them in sequence still takes about as long
        // as the slowest one.
        val me = meDeferred.await()
        val numbers = numbersDeferred.await()
        val users = usersDeferred.await()
        return repository.buildProfileBundle(me, numbers, users)
    }
}
