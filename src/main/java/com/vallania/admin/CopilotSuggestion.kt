/*
 * Immutable suggestion record with a timestamp, text, rationale and an action list that defaults
 * to empty.
 */
package com.vallania.admin

data class CopilotSuggestion(
    val id: String,
    val timestampMs: Long,
    val tier: String,
    val category: String,
    val text: String,
    val rationale: String,
    val actions: List<CopilotAction> = emptyList(),
)
