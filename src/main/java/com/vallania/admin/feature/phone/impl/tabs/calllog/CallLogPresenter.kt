/*
 * Builds the call-log tab's UI state by collecting recent calls from the repository and narrowing
 * them by the user's chosen filter. Hub events drive it: call-log events change the filter or mark
 * calls seen and then ping the badge bus, while Refresh events go to a collector holding the
 * refresh tick. Filtering is redone on each recomposition against the latest loaded value.
 */
package com.vallania.admin.feature.phone.impl.tabs.calllog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.BadgeRefreshBus
import com.vallania.admin.core.data.phone.CallLogRepository
import com.vallania.admin.core.model.phone.CallDirection
import com.vallania.admin.core.model.phone.CallLogEntry
import com.vallania.admin.feature.phone.impl.CallLogFilter
import com.vallania.admin.feature.phone.impl.CallLogUiState
import com.vallania.admin.feature.phone.impl.PhoneHubEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

/**
 * Composable presenter — owns the call-log tab's slice of state.
 */
@Composable
fun callLogPresenter(
  events: Flow<PhoneHubEvent>,
  callLog: CallLogRepository,
): CallLogUiState {
  val scope: CoroutineScope = rememberCoroutineScope()
  // Saveable, so the chosen filter survives recreation of saved state; it starts at All.
  var filter by rememberSaveable { mutableStateOf(CallLogFilter.All) }
  // Bumping the tick re-creates the source flow.
  val refreshTick = remember { mutableStateOf(0) }
  // Keying remember on the tick makes a new recentCalls() flow per bump, and collection restarts
  // from Loading with no previous list.
  val raw by remember(refreshTick.value) { callLog.recentCalls() }
    .collectAsState(initial = Async.Loading())

  // LaunchedEffect keyed on events; leaving the composition cancels it
  LaunchedEffect(events) {
    events.filterIsInstance<PhoneHubEvent.CallLog>().collect { event ->
      when (event) {
        is PhoneHubEvent.CallLog.SetFilter -> filter = event.filter
        is PhoneHubEvent.CallLog.MarkSeen -> scope.launch {
          callLog.markSeen(event.sids)
          // Pinged only after markSeen returns, so the badge refresh follows the write.
          BadgeRefreshBus.ping()
        }
      }
    }
  }
  // Collector for Refresh events aimed at the Calls tab.
  LaunchedEffect(events) {
    events.filterIsInstance<PhoneHubEvent.Refresh>().collect(CallLogRefreshCollector(refreshTick))
  }

  // Loading and Error keep their previous list, filtered too, so stale rows can stay visible
  // during a reload or after a failure.
  val filtered = when (val value = raw) {
    is Async.Loading -> Async.Loading(value.previous?.applyFilter(filter))
    is Async.Success -> Async.Success(value.value.applyFilter(filter))
    is Async.Error -> Async.Error(value.cause, value.message, value.previous?.applyFilter(filter))
  }
  return CallLogUiState(filtered, filter)
}

/**
 * All returns the same list instance; for example, Missed over three entries with one missed call
 * yields a one-entry list.
 */
private fun List<CallLogEntry>.applyFilter(filter: CallLogFilter): List<CallLogEntry> = when (filter) {
  CallLogFilter.All -> this
  CallLogFilter.Missed -> filter { it.isMissed }
  CallLogFilter.Incoming -> filter { it.direction == CallDirection.Inbound }
  CallLogFilter.Outgoing -> filter { it.direction == CallDirection.Outbound }
}
