/*
 * Builds the SMS tab's state in Compose from repository flows for threads, the open thread and
 * templates, plus the composer text. Hub events are filtered by type and handed to collectors that
 * hold the mutable state objects, so their writes recompose this presenter and, through the
 * remember keys, re-query the repository.
 */
package com.vallania.admin.feature.phone.impl.tabs.sms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.data.phone.SmsRepository
import com.vallania.admin.core.data.phone.SmsTemplateStore
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import com.vallania.admin.feature.phone.impl.SmsUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOf

@Composable
public fun smsPresenter(
    events: Flow<PhoneHubEvent>,
    sms: SmsRepository,
    templates: SmsTemplateStore,
    onTransientMessage: (UiMessage) -> Unit = {},
): SmsUiState {
    // The open phone and composer text survive configuration changes via rememberSaveable; the
    // refresh counter uses plain remember and restarts at 0.
    val openThreadPhoneState = rememberSaveable { mutableStateOf<String?>(null) }
    val composeState = rememberSaveable { mutableStateOf("") }
    val refreshTickState = remember { mutableStateOf(0) }
    val openThreadPhone by openThreadPhoneState
    val compose by composeState
    val refreshTick by refreshTickState
    val scope = rememberCoroutineScope()

    // Bumping refreshTick re-creates the flows below and so reloads the data.
    val threads by remember(refreshTick) { sms.threads() }.collectAsState(Async.Loading())
    // Keyed on both phone and tick: opening another thread or refreshing swaps in a new flow,
    // while no phone yields a single-null flow.
    val openThread by remember(openThreadPhone, refreshTick) {
        val phone = openThreadPhone
        if (phone == null) {
            flowOf(null)
        } else {
            // The null initial value means "no thread open".
            sms.thread(phone)
        }
    }.collectAsState(null)
    // getTemplates() is called on every recomposition, and emptyList() shows until the first
    // emission.
    val templateList by templates.getTemplates().collectAsState(emptyList())

    // SMS events: thread navigation, composer edits and outgoing sends
    LaunchedEffect(events) {
        // The collectors receive state holders, not delegated values, so their writes reach
        // Compose.
        events.filterIsInstance<PhoneHubEvent.Sms>().collect(
            SmsEventCollector(scope, openThreadPhoneState, composeState, sms, onTransientMessage, refreshTickState),
        )
    }

    // explicit refresh requests for the SMS tab
    LaunchedEffect(events) {
        events.filterIsInstance<PhoneHubEvent.Refresh>().collect(SmsRefreshCollector(refreshTickState))
    }

    // Arguments are positional and must follow SmsUiState's parameter order.
    return SmsUiState(
        threads,
        openThreadPhone,
        openThread,
        templateList,
        compose,
    )
}
