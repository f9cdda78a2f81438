/*
 * Builds the transcripts tab state from a list of recent transcripts plus the detail of one opened
 * call sid. Two collectors on the shared event flow change local state. The recent list is fetched
 * again each time refreshTick changes. The detail flow is rebuilt each time openCallSid or
 * openTick changes. The returned state bundles the list, the open sid and its detail.
 */
package com.vallania.admin.feature.phone.impl.tabs.transcripts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.data.phone.TranscriptsRepository
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import com.vallania.admin.feature.phone.impl.TranscriptsUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOf

@Composable
internal fun transcriptsPresenter(
    events: Flow<PhoneHubEvent>,
    transcripts: TranscriptsRepository,
): TranscriptsUiState {
    // rememberSaveable keeps the open sid across recreation, while both ticks restart at 0.
    var openCallSid by rememberSaveable { mutableStateOf<String?>(null) }
    var refreshTick by remember { mutableStateOf(0) }
    // Bumped by each Open, so opening the same sid again (Retry after a failed detail) fetches anew.
    var openTick by remember { mutableStateOf(0) }

    // Keying on refreshTick builds a new repository flow on each refresh, which collectAsState
    // then collects; Loading is only the value before the first emission.
    val recent by remember(refreshTick) { transcripts.recent() }
        .collectAsState(initial = Async.Loading())

    // With no open sid, flowOf(null) makes the detail null; Open("A") twice moves openTick from 1
    // to 2, forcing a new byCallSid("A") flow.
    val openDetail by remember(openCallSid, openTick) {
        openCallSid?.let { transcripts.byCallSid(it) } ?: flowOf(null)
    }.collectAsState(initial = null)

    LaunchedEffect(events) {
        events.filterIsInstance<PhoneHubEvent.Transcripts>().collect { ev ->
            when (ev) {
                is PhoneHubEvent.Transcripts.Open -> {
                    openCallSid = ev.callSid
                    openTick++
                }
                // Clearing the sid swaps the detail flow to flowOf(null); openTick is left as is.
                PhoneHubEvent.Transcripts.Close -> openCallSid = null
            }
        }
    }
    // Only a Refresh for the Ai tab bumps refreshTick; a Refresh for any other tab is ignored.
    LaunchedEffect(events) {
        events.filterIsInstance<PhoneHubEvent.Refresh>().collect { ev ->
            if (ev.tab == PhoneTabDestination.Ai) refreshTick++
        }
    }

    return TranscriptsUiState(recent, openCallSid, openDetail)
}
