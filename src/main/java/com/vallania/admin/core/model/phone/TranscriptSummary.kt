/*
 * Serializable summary of one call; sentiment and headline default to null, so encoded input may
 * leave them out.
 */
package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptSummary(
    val callSid: String,
    val counterpartyPhone: String,
    val durationSeconds: Int,
    val createdAtIso: String,
    val sentimentLabel: String? = null,
    val sentimentScore: Double? = null,
    val headline: String? = null,
)
