package com.vallania.admin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Emits an [AiEvent.UpdateInput] carrying the current [text] of the message
 * input field on the screen's event flow.
 */
internal class AiAssistantUpdateInput(
    private val events: MutableSharedFlow<AiEvent>,
    private val text: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Captures text at construction, so each keystroke needs a new instance to report the latest
     * value.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The collector copies this text into the store's inputText. Nothing is sent as a result
        // of this event.
        events.emit(AiEvent.UpdateInput(text))
    }
}
