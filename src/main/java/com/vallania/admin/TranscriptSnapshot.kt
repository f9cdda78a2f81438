/*
 * Pairs a list of call transcript entries with an optional suggestion text.
 */
package com.vallania.admin

data class TranscriptSnapshot(
    val entries: List<CallTranscriptEntry>,
    val suggestion: String? = null
)
