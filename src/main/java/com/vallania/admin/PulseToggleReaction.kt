/*
 * Holds a message id and an emoji and, when invoked, sends them as one reaction event.
 */
package com.vallania.admin

import com.vallania.admin.pulse.PulseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

// Toggles the given emoji reaction on a message.
internal class PulseToggleReaction(
    private val events: MutableSharedFlow<PulseEvent>,
    private val msgId: Int,
    private val emoji: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both values pass through unchanged; whether the reaction is added or removed is not
        // decided here.
        events.emit(PulseEvent.ToggleReaction(msgId, emoji))
    }
}
