/*
 * Requests a phone sync through a POST and wraps either the response or any thrown exception in a
 * Result.
 */
package com.vallania.admin.profile

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ProfilePhoneSync(
    private val repository: ProfileRepository,
) : suspend (CoroutineScope) -> Result<JSONObject> {
    override suspend fun invoke(scope: CoroutineScope): Result<JSONObject> =
        runCatching { repository.network.post("/api/twilio/sync-phones") }
}
