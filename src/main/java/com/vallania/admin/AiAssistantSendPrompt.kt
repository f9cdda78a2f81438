package com.vallania.admin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Emits an [AiEvent.SendMessage] carrying [text] on the screen's event flow.
 */
internal class AiAssistantSendPrompt(
    private val events: MutableSharedFlow<AiEvent>,
    private val text: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The text is captured when this block is built, so later edits to the input do not change
     * what is sent.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Unlike UpdateInput, this leaves the store's inputText unchanged; only UpdateInput events
        // set that field.
        events.emit(AiEvent.SendMessage(text))
    }
}
