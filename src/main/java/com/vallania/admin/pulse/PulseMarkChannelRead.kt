package com.vallania.admin.pulse

import com.vallania.admin.ApiClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Tells the server that the given channel has been read.
internal class PulseMarkChannelRead(
    private val chId: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused. The post runs in the caller's coroutine, so invoke returns
     * only after the request ends.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Failures are swallowed, so an unreached server leaves the channel unread without
            // showing any error.
            ApiClient.post("/api/pulse/read", JSONObject().put("channelId", chId))
        } catch (e: Exception) {
            // best effort
        }
    }
}
