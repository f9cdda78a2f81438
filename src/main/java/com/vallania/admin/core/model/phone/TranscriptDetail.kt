package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

/**
 * Full transcript payload for one call.
 */
@Serializable
data class TranscriptDetail(
    val callSid: String,
    val turns: List<TranscriptTurn>,
    val summary: String? = null,
    val sentimentLabel: String? = null,
    val sentimentScore: Double? = null,
    val actionItems: List<String> = emptyList(),
)
