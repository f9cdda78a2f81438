/*
 * Holds the assistant screen's state; callers replace it through copy() instead of mutating it.
 */
package com.vallania.admin

data class AiState(
    val messages: List<AiAssistantMessage> = emptyList(),
    val inputText: String = "",
    val isLoading: Boolean = false,
    val suggestionPool: List<String> = DEFAULT_SUGGESTION_POOL,
)
