package com.vallania.admin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Emits an [AiEvent.SendMessage] carrying the already trimmed input text.
 */
internal class AiAssistantSendInput(
    private val events: MutableSharedFlow<AiEvent>,
    private val trimmed: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Sends trimmed as given; any trimming or empty check must happen before this is built.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The collector launches sendMessage with this text at once, so emit returns without
        // waiting for the reply.
        events.emit(AiEvent.SendMessage(trimmed))
    }
}
