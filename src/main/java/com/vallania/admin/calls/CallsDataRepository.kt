package com.vallania.admin.calls

import org.json.JSONObject

/**
 * Data access for call records.
 */
interface CallsDataRepository {
    /** Loads up to [pageSize] of the most recent calls. */
    suspend fun loadRecentCalls(pageSize: Int = 50): List<JSONObject>

    /** Marks the given calls as seen. */
    suspend fun markCallsSeen(calls: List<JSONObject>)

    /** Counts unseen missed calls within the most recent [pageSize] calls. */
    suspend fun countUnseenMissedCalls(pageSize: Int = 20): Int

    /** Counts missed calls within the most recent [pageSize] calls. */
    suspend fun countMissedCalls(pageSize: Int = 20): Int

    /** Marks missed calls within the most recent [pageSize] calls as seen. */
    suspend fun markRecentMissedCallsSeen(pageSize: Int = 50)
}
