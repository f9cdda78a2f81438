/*
 * Turns the request for older messages into one suspending action that emits into the shared event
 * flow.
 */
package com.vallania.admin

import com.vallania.admin.pulse.PulseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

// Asks for older messages of the current channel.
internal class PulseLoadOlderMessages(
    private val events: MutableSharedFlow<PulseEvent>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The event carries no channel or count, so only the request itself is sent.
        events.emit(PulseEvent.LoadOlderMessages)
    }
}
