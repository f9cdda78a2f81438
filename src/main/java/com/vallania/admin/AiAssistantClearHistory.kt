/*
 * Packs one event emission as a suspend function of a CoroutineScope it never reads.
 */
package com.vallania.admin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Emits [AiEvent.ClearHistory] on the screen's event flow.
 */
internal class AiAssistantClearHistory(
    private val events: MutableSharedFlow<AiEvent>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Can suspend until the flow has room.
        events.emit(AiEvent.ClearHistory)
    }
}
