/*
 * Builds the voicemail tab's UI state inside composition: recordings come from the repository flow
 * and are re-fetched whenever a counter is bumped, while the expanded recording id is held
 * locally. Voicemail events toggle expansion or launch mark-played and delete calls, each followed
 * by a counter bump. Refresh events go to a separate collector that shares the counter.
 */
package com.vallania.admin.feature.phone.impl.tabs.voicemail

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
import com.vallania.admin.core.data.phone.VoicemailRepository
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import com.vallania.admin.feature.phone.impl.VoicemailUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

/**
 * Voicemail tab presenter.
 * Recordings Flow collected directly; events drive mark-played, delete, and expand toggle.
 */
@Composable
fun voicemailPresenter(
    events: Flow<PhoneHubEvent>,
    voicemail: VoicemailRepository,
): VoicemailUiState {
    // Saved across recreation; null means nothing is expanded, so at most one recording is open at
    // a time.
    var expandedSid by rememberSaveable { mutableStateOf<String?>(null) }
    // Bumping this re-runs `voicemail.recordings()` so the UI re-collects
    // fresh state after each mark-played / delete mutation.
    val refreshTick = remember { mutableStateOf(0) }

    val scope = rememberCoroutineScope()

    // Keyed on the tick, so each bump calls recordings() again; Loading applies only until the
    // first emission.
    val recordings by remember(refreshTick.value) { voicemail.recordings() }
        .collectAsState(initial = Async.Loading())

    LaunchedEffect(events) {
        events.filterIsInstance<PhoneHubEvent.Voicemail>().collect { ev ->
            when (ev) {
                is PhoneHubEvent.Voicemail.ToggleExpand -> {
                    // Tapping sid a opens it, tapping a again closes it, and tapping b while a is
                    // open switches to b.
                    expandedSid = if (expandedSid == ev.sid) null else ev.sid
                }
                is PhoneHubEvent.Voicemail.MarkPlayed -> scope.launch {
                    voicemail.markPlayed(ev.sid)
                    refreshTick.value++
                }
                is PhoneHubEvent.Voicemail.Delete -> {
                    scope.launch {
                        voicemail.delete(ev.sid)
                        refreshTick.value++
                    }
                    // Cleared at once, without waiting for the launched delete to finish.
                    if (expandedSid == ev.sid) expandedSid = null
                }
            }
        }
    }

    LaunchedEffect(events) {
        // The collector receives the tick state holder itself rather than its current value.
        events.filterIsInstance<PhoneHubEvent.Refresh>().collect(VoicemailRefreshCollector(refreshTick))
    }

    return VoicemailUiState(
        recordings,
        expandedSid,
    )
}
