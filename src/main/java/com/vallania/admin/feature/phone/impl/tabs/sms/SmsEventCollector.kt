/*
 * Applies SMS hub events to Compose state owned by the caller: the open thread's phone number and
 * the draft text. Opening or closing a thread resets the draft, and typing replaces it. A send
 * runs as SmsSend in its own coroutine in scope.
 */
package com.vallania.admin.feature.phone.impl.tabs.sms

import androidx.compose.runtime.MutableState
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.data.phone.SmsRepository
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Handles the hub's SMS events: opening and closing a thread, typing and sending.
internal class SmsEventCollector(
    private val scope: CoroutineScope,
    private val openThreadPhone: MutableState<String?>,
    private val compose: MutableState<String>,
    private val sms: SmsRepository,
    private val onTransientMessage: (UiMessage) -> Unit,
    private val refreshTick: MutableState<Int>,
) : FlowCollector<PhoneHubEvent.Sms> {

    override suspend fun emit(value: PhoneHubEvent.Sms) {
        when (value) {
            is PhoneHubEvent.Sms.OpenThread -> {
                openThreadPhone.value = value.phone
                // Clearing here keeps a draft typed for one thread from carrying into the next.
                compose.value = ""
            }

            PhoneHubEvent.Sms.CloseThread -> {
                // A null phone stands for no open thread.
                openThreadPhone.value = null
                compose.value = ""
            }

            is PhoneHubEvent.Sms.UpdateCompose -> {
                compose.value = value.text
            }

            is PhoneHubEvent.Sms.Send -> {
                // Launched, not awaited, so emit returns at once and further events are handled
                // while the send still runs.
                scope.launch(
                    block = SmsSend(sms, value, onTransientMessage, compose, refreshTick),
                )
            }
        }
    }
}
