/*
 * Fetches call history and active calls from the HTTP API and maps each JSON object to a model.
 * recentCalls makes one request through asyncFlow, while activeCalls repeats its request through
 * pollingFlow at the given interval. markSeen changes nothing.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.model.phone.ActiveCallSummary
import com.vallania.admin.core.model.phone.CallLogEntry
import com.vallania.admin.core.network.LuminaHttpClient
import com.vallania.admin.core.network.toJsonObjectList
import kotlinx.coroutines.flow.Flow

/**
 * HTTP-backed [CallLogRepository].
 *
 * `markSeen` is a no-op.
 */
class CallLogRepositoryDefault(
    private val http: LuminaHttpClient,
) : CallLogRepository {

    override fun recentCalls(limit: Int): Flow<Async<List<CallLogEntry>>> = asyncFlow(
        errorMessageId = UiMessage.ERR_LOAD_CALLS,
    ) {
        // limit goes into pageSize unchanged, so the interface default of 50 asks the server for
        // 50 calls.
        val json = http.getJson(
            path = "/api/twilio/calls?pageSize=$limit",
        )
        json.optJSONArray("calls").toJsonObjectList().map { it.toCallLogEntry() }
    }

    override fun activeCalls(intervalMillis: Long): Flow<Async<List<ActiveCallSummary>>> =
        pollingFlow(
            errorMessageId = UiMessage.ERR_GENERIC,
            intervalMillis = intervalMillis,
        ) {
            val json = http.getJson(
                path = "/api/twilio/active-calls",
            )
            // The list is read from the activeCalls key, and failures use the generic id rather
            // than one specific to calls.
            json.optJSONArray("activeCalls").toJsonObjectList().map { it.toActiveCallSummary() }
        }

    override suspend fun markSeen(callSids: Set<String>) {
        // No-op.
    }
}
