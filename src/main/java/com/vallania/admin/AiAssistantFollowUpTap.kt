package com.vallania.admin

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Fires when the user taps a follow-up suggestion.
 *
 * Logs the suggestion text (truncated to 40 chars) then emits the text as a
 * [AiEvent.SendMessage] exactly as if the user had typed and submitted it.
 */
internal class AiAssistantFollowUpTap(
    private val scope: CoroutineScope,
    private val events: MutableSharedFlow<AiEvent>,
) : (String) -> Unit {
    /**
     * The tap handler is not suspending, so the emit runs in a coroutine launched on scope and may
     * complete after this returns.
     */
    override fun invoke(suggestion: String) {
        // Only the first 40 characters go to the log; the full suggestion is still sent.
        Log.d("AiAssistantScreen", "Follow-up suggestion tapped: '${suggestion.take(40)}'")
        // The collector handles this like typed input and launches sendMessage with the full
        // suggestion, which is not trimmed or checked for blanks here.
        scope.launch { events.emit(AiEvent.SendMessage(suggestion)) }
    }
}
