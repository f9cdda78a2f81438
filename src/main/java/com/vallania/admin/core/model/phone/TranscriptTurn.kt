/*
 * One serializable transcript turn: its speaker, its text, and its start and end times.
 */
package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptTurn(
    val speaker: TranscriptSpeaker,
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
