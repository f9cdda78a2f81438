/*
 * Renders the AI tab from a TranscriptsUiState. It shows the list of recent transcript summaries
 * while openCallSid is null and one opened transcript otherwise. Opening, closing and retrying are
 * all sent as PhoneHubEvents, and the owner loads the detail into openDetail. The list keeps
 * showing its previous value while reloading, but the detail view shows a spinner until a Success
 * arrives.
 */
package com.vallania.admin.feature.phone.impl.tabs.transcripts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallania.admin.Lumina
import com.vallania.admin.LuminaGlassStyle
import com.vallania.admin.LuminaSurface
import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.TranscriptDetail
import com.vallania.admin.core.model.phone.TranscriptSpeaker
import com.vallania.admin.core.model.phone.TranscriptSummary
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import com.vallania.admin.feature.phone.impl.TranscriptsUiState
import com.vallania.admin.feature.phone.impl.format.DateFormatter
import com.vallania.admin.feature.phone.impl.format.PhoneFormatter
import com.vallania.admin.feature.phone.impl.shared.EmptyState
import com.vallania.admin.feature.phone.impl.shared.ErrorState
import com.vallania.admin.feature.phone.impl.shared.LoadingState

/** AI tab: the recent call transcripts, or the open one turn by turn with its summary and action items. */
@Composable
fun TranscriptsTab(
    state: TranscriptsUiState,
    onEvent: (PhoneHubEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // openCallSid alone decides the view. openDetail is read only once a call is open.
        if (state.openCallSid == null) {
            // Same pattern as the SMS list: a stale list while loading, an empty message, or an
            // error whose retry refreshes the Ai tab.
            when (val r = state.recent) {
                is Async.Loading -> r.previous?.let { Summaries(it, onEvent) } ?: LoadingState()
                is Async.Success -> if (r.value.isEmpty()) EmptyState("No transcripts yet") else Summaries(r.value, onEvent)
                is Async.Error -> ErrorState(r.message.id) { onEvent(PhoneHubEvent.Refresh(PhoneTabDestination.Ai)) }
            }
        } else {
            // Back sends Transcripts.Close. Leaving the detail view is up to the owner clearing
            // openCallSid.
            Text(
                "‹ Back", color = Lumina.blue, fontSize = 14.sp,
                modifier = Modifier.clickable { onEvent(PhoneHubEvent.Transcripts.Close) },
            )
            when (val d = state.openDetail) {
                // Unlike the list, a reload of the detail shows a spinner and ignores any previous
                // value. A retry on error re-sends Open for the same call SID instead of
                // refreshing the tab.
                null, is Async.Loading -> LoadingState()
                is Async.Success -> Detail(d.value)
                is Async.Error -> ErrorState(d.message.id) { onEvent(PhoneHubEvent.Transcripts.Open(state.openCallSid)) }
            }
        }
    }
}

@Composable
private fun Summaries(summaries: List<TranscriptSummary>, onEvent: (PhoneHubEvent) -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cards are keyed by callSid, so each SID may appear once. Tapping a card sends Open with
        // that SID.
        items(summaries, key = { it.callSid }) { summary ->
            LuminaSurface(
                modifier = Modifier.fillMaxWidth(),
                style = LuminaGlassStyle.Standard,
                shape = RoundedCornerShape(14.dp),
                onClick = { onEvent(PhoneHubEvent.Transcripts.Open(summary.callSid)) },
            ) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Text(PhoneFormatter.formatUs(summary.counterpartyPhone), color = Lumina.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // listOfNotNull drops missing parts before joining. For example, with no
                    // sentimentLabel only the formatted time and duration remain, joined by a
                    // single " · ".
                    Text(
                        listOfNotNull(DateFormatter.formatTimestamp(summary.createdAtIso), DateFormatter.formatDuration(summary.durationSeconds), summary.sentimentLabel)
                            .joinToString(" · "),
                        color = Lumina.textSecondary, fontSize = 12.sp,
                    )
                    // The headline is optional and limited to two lines. No overflow is set, so
                    // extra text is cut off without an ellipsis.
                    summary.headline?.let { Text(it, color = Lumina.textTertiary, fontSize = 12.sp, maxLines = 2) }
                }
            }
        }
    }
}

/**
 * Shows the optional summary, then each turn prefixed by its speaker, then the action items as
 * green bullets.
 */
@Composable
private fun Detail(detail: TranscriptDetail) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        detail.summary?.let { Text(it, color = Lumina.textPrimary, fontSize = 14.sp) }
        detail.turns.forEach { turn ->
            val who = when (turn.speaker) {
                TranscriptSpeaker.Agent -> "You"
                TranscriptSpeaker.Caller -> "Caller"
                TranscriptSpeaker.Unknown -> "—"
            }
            Text("$who: ${turn.text}", color = Lumina.textSecondary, fontSize = 13.sp)
        }
        detail.actionItems.forEach { Text("• $it", color = Lumina.green, fontSize = 13.sp) }
    }
}
