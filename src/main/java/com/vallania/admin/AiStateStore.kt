/*
 * Keeps the AI assistant's state in one process-wide StateFlow, exposed read-only as state. Each
 * mutator atomically swaps in a copied AiAssistantState, queuePrompt overwrites any unconsumed
 * prompt, and clear resets everything to defaults.
 */
package com.vallania.admin

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

object AiStateStore {
    private val _state = MutableStateFlow(AiAssistantState())
    val state: StateFlow<AiAssistantState> = _state.asStateFlow()

    fun update(transform: (AiAssistantState) -> AiAssistantState) {
        // MutableStateFlow.update may rerun transform when writers race, so the transform must
        // have no side effects.
        _state.update(transform)
    }

    fun addMessage(message: AiAssistantMessage) {
        _state.update { state ->
            state.copy(messages = state.messages + message)
        }
    }

    fun replaceMessage(id: String, newMessage: AiAssistantMessage) {
        _state.update { state ->
            val messages = state.messages.map { if (it.id == id) newMessage else it }
            state.copy(messages = messages)
        }
    }

    fun removeMessage(id: String) {
        _state.update { state ->
            state.copy(messages = state.messages.filterNot { it.id == id })
        }
    }

    fun queuePrompt(prompt: String) {
        _state.update { it.copy(pendingPrompt = prompt) }
    }

    fun consumePendingPrompt(): String? {
        // getAndUpdate returns the value from before the swap, so only one caller gets a queued
        // prompt. Later callers get null until queuePrompt runs again.
        val previous = _state.getAndUpdate { state ->
            if (state.pendingPrompt != null) state.copy(pendingPrompt = null) else state
        }
        return previous.pendingPrompt
    }

    fun clear() {
        _state.value = AiAssistantState()
    }
}
