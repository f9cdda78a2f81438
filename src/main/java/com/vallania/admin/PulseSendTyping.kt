/*
 * Packs one typing signal into a suspending action over the shared event flow.
 */
package com.vallania.admin

import com.vallania.admin.pulse.PulseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

// Signals that the user is typing.
internal class PulseSendTyping(
    private val events: MutableSharedFlow<PulseEvent>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Emit can suspend while the flow's buffer is full.
        events.emit(PulseEvent.SendTyping)
    }
}
