package com.vallania.admin.feature.phone.impl.tabs.sms

import androidx.compose.runtime.MutableState
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.data.phone.SmsRepository
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Обрабатывает SMS-события хаба: открытие/закрытие треда, ввод текста и отправку.
internal class SmsPresenterSmsPresenterClosure2x1x1(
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
                // Opening a thread drops any draft, so text typed for one number is not carried
                // over to another.
                compose.value = ""
            }

            PhoneHubEvent.Sms.CloseThread -> {
                // Null means no thread is open; the draft is cleared here too.
                openThreadPhone.value = null
                compose.value = ""
            }

            is PhoneHubEvent.Sms.UpdateCompose -> {
                compose.value = value.text
            }

            is PhoneHubEvent.Sms.Send -> {
                // Sending runs in its own coroutine on scope, so emit returns at once and later
                // events are not held up by the send. The send block gets the same compose and
                // refreshTick states this collector writes.
                scope.launch(
                    block = SmsPresenterSmsPresenterClosure2x1x1x1(sms, value, onTransientMessage, compose, refreshTick),
                )
            }
        }
    }
}
