package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.TranscriptDetail
import com.vallania.admin.core.model.phone.TranscriptSummary

import kotlinx.coroutines.flow.Flow

/**
 * Reads call transcripts: the most recent summaries and the detail of a
 * single call.
 */
interface TranscriptsRepository {
    /**
     * The limit defaults to 30 summaries.
     */
    fun recent(limit: Int = 30): Flow<Async<List<TranscriptSummary>>>

    /**
     * A null detail inside Async represents no transcript for that call.
     */
    fun byCallSid(callSid: String): Flow<Async<TranscriptDetail>>
}
