/*
 * Reads the call log: a list of recent calls, a repeatedly fetched list of active calls, and
 * marking calls as seen.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.ActiveCallSummary
import com.vallania.admin.core.model.phone.CallLogEntry
import kotlinx.coroutines.flow.Flow

interface CallLogRepository {
    fun recentCalls(limit: Int = 50): Flow<Async<List<CallLogEntry>>>
    /**
     * intervalMillis sets the gap between fetches of the active list.
     */
    fun activeCalls(intervalMillis: Long = 10_000L): Flow<Async<List<ActiveCallSummary>>>

    /**
     * Marks the given calls as seen.
     */
    suspend fun markSeen(callSids: Set<String>)
}
