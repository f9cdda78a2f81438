package com.vallania.admin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Fires when the user asks to regenerate the last response. Emits
 * [AiEvent.RegenerateLast] on the screen's event flow.
 */
internal class AiAssistantRegenerateTap(
    private val scope: CoroutineScope,
    private val events: MutableSharedFlow<AiEvent>,
) : () -> Unit {
    /**
     * Returns at once; the emit happens later inside scope and is dropped if scope is already
     * cancelled.
     */
    override fun invoke() {
        // The collector trims history back to the last user message and resends it; with no user
        // message, nothing happens.
        scope.launch { events.emit(AiEvent.RegenerateLast) }
    }
}
