/*
 * Routes assistant-screen events. Input edits and history clears change AiStateStore directly.
 * Sends and regenerations launch sendMessage in the given scope, so emit returns without waiting
 * for a reply.
 */
package com.vallania.admin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AiEventCollector(
    private val aiStore: AiStateStore,
    private val scope: CoroutineScope,
    private val sendMessage: suspend (String) -> Unit,
) : FlowCollector<AiEvent> {

    override suspend fun emit(value: AiEvent) {
        when (value) {
            is AiEvent.UpdateInput -> aiStore.update { it.copy(inputText = value.text) }

            is AiEvent.SendMessage -> scope.launch { sendMessage(value.text) }

            is AiEvent.RegenerateLast -> {
                val msgs = aiStore.state.value.messages
                val lastUserIdx = msgs.indexOfLast { it.isUser }
                if (lastUserIdx >= 0) {
                    val userContent = msgs[lastUserIdx].content
                    // take(lastUserIdx) drops the last user message and everything after it. For
                    // [user, reply, user, reply] the index is 2, so only the first pair stays and
                    // that user text is sent again; with no user message, nothing happens.
                    aiStore.update { it.copy(messages = it.messages.take(lastUserIdx)) }
                    scope.launch { sendMessage(userContent) }
                }
            }

            is AiEvent.ClearHistory -> aiStore.clear()
        }
    }
}
