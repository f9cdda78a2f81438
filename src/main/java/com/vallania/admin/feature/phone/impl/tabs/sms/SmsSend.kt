package com.vallania.admin.feature.phone.impl.tabs.sms

import androidx.compose.runtime.MutableState
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.data.phone.SmsRepository
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Sends one SMS: on success the draft is cleared and "sent" is shown, on failure the send error;
 * either way the threads reload to show the new state.
 */
internal class SmsSend(
    private val sms: SmsRepository,
    private val send: PhoneHubEvent.Sms.Send,
    private val onTransientMessage: (UiMessage) -> Unit,
    private val compose: MutableState<String>,
    private val refreshTick: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Sends the event's to and body, not the current draft, so edits made after tapping Send
        // are not sent.
        sms.send(send.to, send.body)
            .onSuccess {
                // Only success clears the draft; after a failure the typed text stays for another
                // try.
                compose.value = ""
                onTransientMessage(UiMessage(UiMessage.INFO_SMS_SENT))
            }
            .onFailure { onTransientMessage(UiMessage(UiMessage.ERR_SEND_SMS)) }
        // Runs after either branch, so threads reload even after a failed send.
        refreshTick.value = refreshTick.value + 1
    }
}
