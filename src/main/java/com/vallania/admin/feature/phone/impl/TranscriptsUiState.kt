/*
 * Transcripts tab state: the recent list starts loading, and openCallSid and openDetail start
 * null.
 */
package com.vallania.admin.feature.phone.impl

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.TranscriptDetail
import com.vallania.admin.core.model.phone.TranscriptSummary

data class TranscriptsUiState(
    val recent: Async<List<TranscriptSummary>> = Async.Loading(),
    val openCallSid: String? = null,
    val openDetail: Async<TranscriptDetail>? = null,
)
