package com.vallania.admin

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Posts [body] to [path] through the client's internal POST pipeline.
 */
internal class ApiPostFirstAttempt(
    private val path: String,
    private val body: JSONObject,
    private val allowSessionRefresh: Boolean,
) : suspend (CoroutineScope) -> JSONObject {

    /**
     * Passing false as the last argument matches a first attempt; the retries inside
     * ApiPostRequest pass true.
     */
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        // The final false is passed as a fixed flag; only the session-refresh choice comes from
        // the caller.
        return ApiClient.postInternal(path, body, allowSessionRefresh, false)
    }
}
