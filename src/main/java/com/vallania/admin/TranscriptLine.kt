/*
 * Immutable record of one transcript line, flagged final or not, with a timestamp.
 */
package com.vallania.admin

internal data class TranscriptLine(
    val id: String,
    val speaker: String,
    val text: String,
    val isFinal: Boolean,
    val timestamp: Long
)
