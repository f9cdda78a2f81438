/*
 * Renders the call-log tab from a CallLogUiState: a row of filter chips, three count pills, and
 * then either the call list or a loading, empty or error view. User actions leave the tab only
 * through the two callbacks. Chip taps and the error retry go to onEvent as PhoneHubEvent values,
 * and tapping a call row passes that call's counterpartyPhone to onCall. The tab keeps no state of
 * its own, so the selected filter and the call data both come from the caller's state on every
 * recomposition.
 */
package com.vallania.admin.feature.phone.impl.tabs.calllog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.vallania.admin.Lumina
import com.vallania.admin.LuminaGlassStyle
import com.vallania.admin.LuminaSurface
import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.valueOrNull
import com.vallania.admin.core.model.phone.CallDirection
import com.vallania.admin.core.model.phone.CallLogEntry
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import com.vallania.admin.feature.phone.impl.CallLogFilter
import com.vallania.admin.feature.phone.impl.CallLogUiState
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import com.vallania.admin.feature.phone.impl.format.DateFormatter
import com.vallania.admin.feature.phone.impl.format.PhoneFormatter
import com.vallania.admin.feature.phone.impl.shared.EmptyState
import com.vallania.admin.feature.phone.impl.shared.ErrorState
import com.vallania.admin.feature.phone.impl.shared.LoadingState

/** Call log tab — filter chips + stats header + call list. */
@Composable
fun CallLogTab(
    state: CallLogUiState,
    onEvent: (PhoneHubEvent) -> Unit,
    onCall: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // The chip taps do not change the selection here. They only send SetFilter, so the
        // highlighted chip moves only once the caller supplies a state whose filter has changed.
        FilterChips(
            current = state.filter,
            onSelect = { f -> onEvent(PhoneHubEvent.CallLog.SetFilter(f)) },
        )
        Spacer(Modifier.height(8.dp))

        // The header is computed from whatever list valueOrNull yields, and orEmpty turns a null
        // into an empty list, which shows all three counts as 0.
        CallStatsHeader(state.calls.valueOrNull.orEmpty())
        Spacer(Modifier.height(8.dp))

        // While loading, a previous list is still shown if one exists, so a refresh does not blank
        // the screen. The spinner appears only when there is no earlier data.
        when (val c = state.calls) {
            is Async.Loading -> c.previous?.let { CallList(it, onCall) } ?: LoadingState()
            is Async.Success -> if (c.value.isEmpty()) EmptyState("No calls yet") else CallList(c.value, onCall)
            is Async.Error -> ErrorState(c.message.id) {
                // The retry sends a refresh scoped to the Calls tab destination rather than
                // handling the error locally.
                onEvent(PhoneHubEvent.Refresh(PhoneTabDestination.Calls))
            }
        }
    }
}

@Composable
private fun FilterChips(current: CallLogFilter, onSelect: (CallLogFilter) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chip is drawn for every CallLogFilter entry in declaration order, and its label is the
        // raw enum name.
        CallLogFilter.entries.forEach { f ->
            val selected = f == current
            // The 999.dp corner radius is larger than any chip's height, which rounds the ends
            // into a pill.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(
                        if (selected) Lumina.blue.copy(alpha = 0.18f)
                        else Lumina.bgSurface3.copy(alpha = 0.5f),
                    )
                    .clickable { onSelect(f) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text(
                    text = f.name,
                    color = if (selected) Lumina.blue else Lumina.textSecondary,
                    fontSize = 11.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
internal fun CallStatsHeader(calls: List<CallLogEntry>) {
    // Missed counts every missed entry regardless of direction.
    val missed = calls.count { it.isMissed }
    // Incoming leaves out missed inbound calls, so they are counted only under Missed. For
    // example, one missed inbound call, one answered inbound call and one outbound call give 1, 1,
    // 1.
    val incoming = calls.count { it.direction == CallDirection.Inbound && !it.isMissed }
    // Outgoing does not check isMissed, so any outbound entry flagged missed is counted here and
    // under Missed.
    val outgoing = calls.count { it.direction == CallDirection.Outbound }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // These colours match the ones DirectionIcon uses, so each pill's colour matches the row
        // icons it counts.
        StatPill(label = "Missed", value = missed.toString(), color = Lumina.red)
        StatPill(label = "Incoming", value = incoming.toString(), color = Lumina.green)
        StatPill(label = "Outgoing", value = outgoing.toString(), color = Lumina.blue)
    }
}

@Composable
private fun StatPill(label: String, value: String, color: Color) {
    LuminaSurface(
        modifier = Modifier.padding(horizontal = 4.dp),
        style = LuminaGlassStyle.Standard,
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = value,
                color = color,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The label is upper-cased at draw time, so callers pass it in normal case.
            Text(
                text = label.uppercase(),
                color = Lumina.textTertiary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun CallList(items: List<CallLogEntry>, onCall: (String) -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An entry with a non-empty sid is keyed by that sid. An entry with an empty sid gets a
        // key built from its index, timestamp and phone, and the index keeps two such entries with
        // the same time and number distinct.
        itemsIndexed(
            items = items,
            key = { index, c ->
                if (c.sid.isEmpty()) "idx-$index-${c.createdAtIso}-${c.counterpartyPhone}" else c.sid
            },
        ) { _, entry ->
            CallLogItem(entry, onTap = { onCall(entry.counterpartyPhone) })
        }
    }
}

@Composable
internal fun CallLogItem(call: CallLogEntry, onTap: () -> Unit) {
    // The whole card is the tap target, and CallList wires it to dial the row's counterparty
    // number.
    LuminaSurface(
        modifier = Modifier.fillMaxWidth(),
        style = LuminaGlassStyle.Standard,
        shape = RoundedCornerShape(12.dp),
        onClick = onTap,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DirectionIcon(call)
            // The weight makes the text column take the width left after the icon.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = PhoneFormatter.formatUs(call.counterpartyPhone),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The subtitle joins the formatted timestamp and the formatted duration with a
                // middle dot, for example "timestamp · duration".
                Text(
                    text = "${DateFormatter.formatTimestamp(call.createdAtIso)} · " +
                        DateFormatter.formatDuration(call.durationSeconds),
                    color = Lumina.textSecondary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
private fun DirectionIcon(call: CallLogEntry) {
    // The checks run in order, so missed wins over direction. Any entry that is neither missed nor
    // Inbound falls to the outgoing icon.
    val (icon, tint) = when {
        call.isMissed -> Icons.AutoMirrored.Filled.CallMissed to Lumina.red
        call.direction == CallDirection.Inbound -> Icons.AutoMirrored.Filled.CallReceived to Lumina.green
        else -> Icons.AutoMirrored.Filled.CallMade to Lumina.blue
    }
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The contentDescription is null, so screen readers get no description of the icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
        )
    }
}
