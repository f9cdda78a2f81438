/*
 * Immutable chat assistant snapshot: messages, draft input, loading flag, optional pending prompt.
 */
package com.vallania.admin

data class AiAssistantState(
    val messages: List<AiAssistantMessage> = emptyList(),
    val inputText: String = "",
    val isLoading: Boolean = false,
    val pendingPrompt: String? = null,
)
