package com.vallania.admin.feature.phone.impl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.data.phone.ActiveCallPoller
import com.vallania.admin.core.data.phone.CallLogRepository
import com.vallania.admin.core.data.phone.CallPrepRepository
import com.vallania.admin.core.data.phone.ContactSearchRepository
import com.vallania.admin.core.data.phone.SmsRepository
import com.vallania.admin.core.data.phone.SmsTemplateStore
import com.vallania.admin.core.data.phone.TranscriptsRepository
import com.vallania.admin.core.data.phone.VoicemailRepository
import com.vallania.admin.core.model.phone.ActiveCallSummary
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import com.vallania.admin.feature.phone.impl.tabs.calllog.callLogPresenter
import com.vallania.admin.feature.phone.impl.tabs.dialer.dialerPresenter
import com.vallania.admin.feature.phone.impl.tabs.sms.smsPresenter
import com.vallania.admin.feature.phone.impl.tabs.transcripts.transcriptsPresenter
import com.vallania.admin.feature.phone.impl.tabs.voicemail.voicemailPresenter

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Composes the five tab presenters + the polled active calls + cross-tab wiring.
 *
 * Cross-tab events:
 *  - [PhoneHubEvent.SelectTab] flips the active tab.
 *  - [PhoneHubEvent.DismissMessage] clears the transient [UiMessage]; the
 *    SMS presenter can raise one through its onTransientMessage callback.
 *
 * The polled [activeCalls] keep the previous value while loading or after a
 * fetch failure, falling back to an empty list.
 */
@Composable
fun PhoneHubPresenter(
    events: Flow<PhoneHubEvent>,
    callLog: CallLogRepository,
    voicemail: VoicemailRepository,
    sms: SmsRepository,
    transcripts: TranscriptsRepository,
    contactSearch: ContactSearchRepository,
    callPrep: CallPrepRepository,
    smsTemplates: SmsTemplateStore,
    activeCallPoller: ActiveCallPoller,
    initialTab: PhoneTabDestination = PhoneTabDestination.Dialer,
): PhoneHubUiState {
    // Keyed on initialTab, so passing a different initial tab resets the selection; otherwise the
    // chosen tab survives configuration change and process recreation.
    val selectedTabState = rememberSaveable(initialTab) { mutableStateOf(initialTab) }
    var selectedTab by selectedTabState
    // Plain remember, not saveable: a pending message is lost on recreation rather than shown
    // again.
    var transientMessage by remember { mutableStateOf<UiMessage?>(null) }

    // Starts as Loading with no previous value, so activeCalls is an empty list until the poller
    // first emits.
    val activeCallsAsync by activeCallPoller.flow.collectAsState(initial = Async.Loading())
    // A failed or in-flight poll never blanks the list if an earlier result exists; a null
    // previous falls back to empty.
    val activeCalls: List<ActiveCallSummary> = when (val s = activeCallsAsync) {
        is Async.Success -> s.value
        is Async.Loading -> s.previous ?: emptyList()
        is Async.Error -> s.previous ?: emptyList()
    }

    // Keep selectedTab + transientMessage in sync with events. Each event type
    // is collected in its own LaunchedEffect.
    LaunchedEffect(events) {
        events.filterIsInstance<PhoneHubEvent.SelectTab>().collect {
            selectedTab = it.tab
        }
    }
    // A navigation request (PhoneHubNavigationBus) opens the tab it names
    LaunchedEffect(events) {
        events.filterIsInstance<PhoneHubEvent.HandleNavigation>().collect(HandleNavigationCollector(selectedTabState))
    }
    // Collects the same events flow independently of the SelectTab collector, so a quick template
    // switches to Sms even though the SMS presenter handles the event itself.
    LaunchedEffect(events) {
        // A quick template from the Dialer switches over to the Sms tab.
        events.filterIsInstance<PhoneHubEvent.SendSmsQuickTemplate>().collect {
            selectedTab = PhoneTabDestination.Sms
        }
    }
    // Only this event clears the message; a new message from the SMS callback replaces an unread
    // one.
    LaunchedEffect(events) {
        events.filterIsInstance<PhoneHubEvent.DismissMessage>().collect {
            transientMessage = null
        }
    }

    // Every tab presenter receives the full events flow and runs on each recomposition regardless
    // of selectedTab, so hidden tabs keep their state and subscriptions.
    val dialerUi = dialerPresenter(
        events = events,
        contactSearch = contactSearch,
        callPrep = callPrep,
    )

    val callLogUi = callLogPresenter(events = events, callLog = callLog)
    val voicemailUi = voicemailPresenter(events = events, voicemail = voicemail)
    val smsUi = smsPresenter(
        events = events,
        sms = sms,
        templates = smsTemplates,
        onTransientMessage = { msg -> transientMessage = msg },
    )
    val transcriptsUi = transcriptsPresenter(events = events, transcripts = transcripts)

    return PhoneHubUiState(
        selectedTab = selectedTab,
        activeCalls = activeCalls,
        dialer = dialerUi,
        callLog = callLogUi,
        voicemail = voicemailUi,
        sms = smsUi,
        transcripts = transcriptsUi,
        transientMessage = transientMessage,
    )
}
