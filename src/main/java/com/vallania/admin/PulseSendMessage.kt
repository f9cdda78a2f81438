package com.vallania.admin

import com.vallania.admin.pulse.PulseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

// Emits a send-message event with the typed text and the optional message being replied to.
internal class PulseSendMessage(
    private val events: MutableSharedFlow<PulseEvent>,
    private val text: String,
    private val reply: JSONObject?
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is unused; the class only has this shape so it can run as a suspend
     * block that emits one event.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A null reply sends a plain message. Emit can suspend while the flow's buffer is full.
        events.emit(PulseEvent.SendMessage(text, reply))
    }
}
