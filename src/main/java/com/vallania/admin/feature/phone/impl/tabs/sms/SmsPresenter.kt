package com.vallania.admin.feature.phone.impl.tabs.sms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.data.phone.SmsRepository
import com.vallania.admin.core.data.phone.SmsTemplateStore
import com.vallania.admin.core.model.phone.SmsThread
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import com.vallania.admin.feature.phone.impl.SmsUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

@Composable
public fun smsPresenter(
    events: Flow<PhoneHubEvent>,
    sms: SmsRepository,
    templates: SmsTemplateStore,
    onTransientMessage: (UiMessage) -> Unit = {},
): SmsUiState {
    // Saveable, so the open thread and draft text survive recreation; the tick stays plain
    // remember since reloads need no restoring.
    var openThreadPhone by rememberSaveable { mutableStateOf<String?>(null) }
    var compose by rememberSaveable { mutableStateOf("") }
    var refreshTick by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Bumping refreshTick re-creates the flows below and so reloads the data.
    val threads by remember(refreshTick) { sms.threads() }.collectAsState(Async.Loading())
    // Keyed on both the phone and the tick, so switching threads or refreshing swaps in a new flow
    // and drops the old one.
    val openThread by remember(openThreadPhone, refreshTick) {
        val phone = openThreadPhone
        if (phone == null) {
            flowOf(null)
        } else {
            // The cast widens the element type to nullable so both branches share the collector's
            // type; the null initial value means "no thread open".
            sms.thread(phone) as Flow<Async<SmsThread>?>
        }
    }.collectAsState(null)
    val templateList by templates.templates.collectAsState(emptyList())

    // SMS events: thread navigation, composer edits and outgoing sends
    LaunchedEffect(events) {
        events.filterIsInstance<PhoneHubEvent.Sms>().collect { ev ->
            when (ev) {
                is PhoneHubEvent.Sms.OpenThread -> openThreadPhone = ev.phone
                is PhoneHubEvent.Sms.CloseThread -> openThreadPhone = null
                is PhoneHubEvent.Sms.ComposeChanged -> compose = ev.text
                is PhoneHubEvent.Sms.Send -> scope.launch {
                    // Sends in the composition scope, not the collector, so a slow send does not
                    // hold up later events such as compose edits.
                    sms.send(ev.to, ev.body)
                        .onSuccess { compose = ""; onTransientMessage(UiMessage("info.sms.sent")) }
                        .onFailure { onTransientMessage(UiMessage("err.send.sms", isError = true)) }
                    // Runs after success or failure, so the open thread and thread list reload to
                    // show the new send state either way.
                    refreshTick++
                }
                else -> {}
            }
        }
    }

    // explicit refresh requests
    LaunchedEffect(events) {
        // Kept in its own effect so refresh requests are counted even while the SMS collector is
        // busy.
        events.filterIsInstance<PhoneHubEvent.Refresh>().collect { refreshTick++ }
    }

    return SmsUiState(
        threads,
        openThreadPhone,
        openThread,
        templateList,
        compose,
    )
}
