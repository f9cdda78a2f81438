/*
 * Renders the phone hub's voicemail tab as an adaptive list/detail layout, with voicemail cards on
 * the list pane and a player pane for one recording on the detail pane. The selection lives in
 * state.expandedSid and is owned outside these composables. Every user action (expand, play,
 * delete, back, retry) leaves as a PhoneHubEvent through onEvent, and nothing here changes state
 * directly. A LaunchedEffect turns changes of expandedSid into scaffold navigation. The detail
 * pane then finds its voicemail by the navigator's content key among the loaded recordings, and
 * the cards and player share the same PillButton actions.
 */
@file:OptIn(ExperimentalMaterial3AdaptiveApi::class)

package com.vallania.admin.feature.phone.impl.tabs.voicemail

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Voicemail
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfoV2
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.layout.calculatePaneScaffoldDirective
import androidx.compose.material3.adaptive.navigation.rememberListDetailPaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallania.admin.Lumina
import com.vallania.admin.LuminaGlassStyle
import com.vallania.admin.LuminaSurface
import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.Voicemail
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import com.vallania.admin.feature.phone.impl.VoicemailUiState
import com.vallania.admin.feature.phone.impl.format.DateFormatter
import com.vallania.admin.feature.phone.impl.format.PhoneFormatter
import com.vallania.admin.feature.phone.impl.shared.EmptyState
import com.vallania.admin.feature.phone.impl.shared.ErrorState
import com.vallania.admin.feature.phone.impl.shared.LoadingState

/** Adaptive list/detail layout for voicemails. When state.expandedSid is
 *  set, the scaffold navigates to the player pane for that voicemail. */
@Composable
fun VoicemailTab(
        state: VoicemailUiState,
        onEvent: (PhoneHubEvent) -> Unit,
        modifier: Modifier = Modifier
) {
    // The directive comes from the current window's adaptive info and tells the scaffold how many
    // panes can sit side by side, so the same code yields one pane on narrow windows and list plus
    // detail on wide ones.
    val directive = calculatePaneScaffoldDirective(currentWindowAdaptiveInfoV2())
    // The navigator's content key is a voicemail sid (String); it is remembered across
    // recompositions so the back stack survives state updates.
    val nav = rememberListDetailPaneScaffoldNavigator<String>(directive)
    val expandedSid = state.expandedSid

    // Keyed on expandedSid so each new selection re-runs the navigation; a null value (back, or the
    // open voicemail deleted) navigates back to the list.
    LaunchedEffect(expandedSid) {
        // navigateTo and navigateBack suspend, which is why they run inside the effect. The
        // canNavigateBack guard keeps a null selection from popping when the list is already the
        // only destination.
        if (expandedSid != null) nav.navigateTo(ListDetailPaneScaffoldRole.Detail, expandedSid)
        else if (nav.canNavigateBack()) nav.navigateBack()
    }
    // Back is intercepted only while a detail destination is on the stack and a non-empty sid is
    // selected. Otherwise the system back goes to whatever encloses this tab.
    BackHandler(
            enabled = nav.canNavigateBack() && !expandedSid.isNullOrEmpty()
    ) {
        // The !! relies on the enabled condition above, which requires a non-empty sid. The
        // handler only sends ToggleExpand with the open sid, the same event a card tap sends, and
        // leaves the actual navigation to the effect once state changes.
        onEvent(PhoneHubEvent.Voicemail.ToggleExpand(expandedSid!!))
    }

    ListDetailPaneScaffold(
            directive = nav.scaffoldDirective,
            value = nav.scaffoldValue,
            listPane = {
                AnimatedPane(modifier = modifier.fillMaxSize()) { VoicemailList(state, onEvent) }
            },
            detailPane = {
                AnimatedPane {
                    // The pane follows the navigator's destination rather than state.expandedSid,
                    // so it shows what the scaffold actually navigated to, which can briefly
                    // differ from state during the effect.
                    val sid = nav.currentDestination?.contentKey
                    // Only a Success result is searched, so during Loading (even with previous
                    // data) or Error, vm is null. For example, if sid "A" is open and a refresh
                    // returns a list without "A", the placeholder appears.
                    val vm = (state.recordings as? Async.Success)
                            ?.value?.firstOrNull { it.sid == sid }
                    if (vm != null) {
                        // The back arrow is offered only when the navigator has something to go
                        // back to. It sends ToggleExpand for this voicemail instead of navigating
                        // directly, keeping state.expandedSid the single source of selection.
                        VoicemailPlayerPane(
                                vm = vm,
                                onEvent = onEvent,
                                onBack = if (nav.canNavigateBack()) {
                                    { onEvent(PhoneHubEvent.Voicemail.ToggleExpand(vm.sid)) }
                                } else null,
                        )
                    } else {
                        // Shown when nothing is selected or the selected sid is not among the
                        // loaded recordings.
                        EmptyState(message = "Select a voicemail to play")
                    }
                }
            }
    )
}

@Composable
private fun VoicemailList(state: VoicemailUiState, onEvent: (PhoneHubEvent) -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // A Loading result with previous data keeps the old list on screen, so a refresh does not
        // replace it with a spinner. Only a first load with nothing to show gets LoadingState.
        // Retry on Error requests a refresh of the Voicemail tab only.
        when (val r = state.recordings) {
            is Async.Loading -> {
                val prev = r.previous
                if (prev == null) LoadingState()
                else VoicemailItems(prev, state.expandedSid, onEvent)
            }
            is Async.Success -> {
                // An empty Success gets its own message, distinct from the loading spinner.
                if (r.value.isEmpty()) EmptyState(message = "No voicemails")
                else VoicemailItems(r.value, state.expandedSid, onEvent)
            }
            is Async.Error -> ErrorState(
                    message = r.message.id,
                    onRetry = { onEvent(PhoneHubEvent.Refresh(PhoneTabDestination.Voicemail)) }
            )
        }
    }
}

@Composable
private fun VoicemailItems(
        items: List<Voicemail>,
        expandedSid: String?,
        onEvent: (PhoneHubEvent) -> Unit
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Items are keyed by sid when it is non-empty. A blank sid falls back to a key built from
        // index, creation time and caller, so several blank-sid rows still get distinct keys. For
        // example, two such rows at positions 0 and 1 get "idx-0-…" and "idx-1-…".
        itemsIndexed(
                items = items,
                key = { index, vm ->
                    if (vm.sid.isNotEmpty()) vm.sid else "idx-$index-${vm.createdAtIso}-${vm.fromPhone}"
                }
        ) { index, vm ->
            VoicemailItem(
                    vm = vm,
                    isExpanded = expandedSid == vm.sid,
                    onToggle = { onEvent(PhoneHubEvent.Voicemail.ToggleExpand(vm.sid)) },
                    onPlay = {
                        onEvent(PhoneHubEvent.Voicemail.MarkPlayed(vm.sid))
                    },
                    onDelete = { onEvent(PhoneHubEvent.Voicemail.Delete(vm.sid)) }
            )
        }
    }
}

/**
 * Card for one voicemail; tapping anywhere on the surface sends onToggle. The played flag drives
 * the icon colours and title weight, and the Play and Delete buttons appear only while expanded.
 */
@Composable
fun VoicemailItem(
        vm: Voicemail,
        isExpanded: Boolean,
        onToggle: () -> Unit,
        onPlay: () -> Unit,
        onDelete: () -> Unit
) {
    LuminaSurface(
            modifier = Modifier.fillMaxWidth(),
            style = LuminaGlassStyle.Standard,
            shape = RoundedCornerShape(12.dp),
            onClick = onToggle
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Unplayed voicemails get a blue-tinted circle and blue icon. Played ones fall
                // back to the surface and tertiary-text colours, which marks new messages at a
                // glance.
                Box(
                        modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(if (vm.played) Lumina.bgSurface3 else Lumina.blue.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center
                ) {
                    Icon(
                            imageVector = Icons.Default.Voicemail,
                            contentDescription = null,
                            tint = if (vm.played) Lumina.textTertiary else Lumina.blue
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                            text = PhoneFormatter.formatUsOrUnknown(vm.fromPhone),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = if (vm.played) FontWeight.Normal else FontWeight.SemiBold
                    )
                    // Duration may be null while still processing; missing
                    // parts are dropped from the subtitle.
                    val parts = listOfNotNull(
                            DateFormatter.formatTimestamp(vm.createdAtIso).takeIf { it.isNotBlank() && it != "—" },
                            DateFormatter.formatDurationOrNull(vm.durationSeconds)
                    )
                    // The timestamp's "—" placeholder is filtered out above so it never sits
                    // beside a duration. When both parts drop out, for example "—" and a null
                    // duration giving an empty list, the joined string is blank and "Processing…"
                    // is shown instead.
                    Text(
                            text = parts.joinToString(" · ").ifBlank { "Processing…" },
                            color = Lumina.textSecondary,
                            fontSize = 11.sp
                    )
                }
            }
            // The expanded section adds the transcript only when it is non-blank, then the
            // actions. Play emits MarkPlayed and Delete emits Delete, both with this card's sid.
            if (isExpanded) {
                Spacer(Modifier.height(10.dp))
                val transcript = vm.transcript
                if (!transcript.isNullOrBlank()) {
                    Text(
                            text = transcript,
                            color = Lumina.textSecondary,
                            fontSize = 12.sp
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PillButton(label = "Play", color = Lumina.green, icon = Icons.Default.PlayArrow, onClick = onPlay)
                    PillButton(label = "Delete", color = Lumina.red, icon = Icons.Default.Delete, onClick = onDelete)
                }
            }
        }
    }
}

/**
 * Detail view for one voicemail, reached through the scaffold. It gets the full timestamp format,
 * labelled rows and the same Play and Delete events as the card.
 */
@Composable
private fun VoicemailPlayerPane(
        vm: Voicemail,
        onEvent: (PhoneHubEvent) -> Unit,
        onBack: (() -> Unit)? = null,
) {
    Column(
            modifier = Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
        ) {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Back"
                    )
                }
                Spacer(Modifier.width(4.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                        text = PhoneFormatter.formatUsOrUnknown(vm.fromPhone),
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                )
                // The subtitle appends the last six characters of a non-blank callSid. For
                // example, "CA12345678" gives "Voicemail · 345678", while a shorter id is appended
                // whole because takeLast returns the entire string.
                Text(
                        text = "Voicemail" +
                            (vm.callSid?.takeIf { it.isNotBlank() }?.let { " · ${it.takeLast(6)}" } ?: ""),
                        color = Lumina.textTertiary,
                        fontSize = 11.sp
                )
            }
        }

        // Uses the full timestamp format, unlike the compact one on the list card.
        DetailRow("Received", DateFormatter.formatTimestampFull(vm.createdAtIso))
        // Helper text while the duration has not been reported yet.
        val durationLabel = DateFormatter.formatDurationOrNull(vm.durationSeconds)
            ?: "Still processing — duration not yet reported"
        DetailRow("Duration", durationLabel)
        // The status text mirrors the played flag that the card shows only through colour and font
        // weight.
        DetailRow("Status", if (vm.played) "Played" else "New — not yet played")
        // Transcript is shown only when present.
        val transcript = vm.transcript
        if (!transcript.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                    text = "Transcript",
                    color = Lumina.textTertiary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
            )
            Text(text = transcript, color = Color.White, fontSize = 14.sp)
        }

        // These send the same MarkPlayed and Delete events as the expanded card, so list and
        // detail stay consistent through shared state.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton(label = "Play", color = Lumina.green, icon = Icons.Default.PlayArrow) {
                onEvent(PhoneHubEvent.Voicemail.MarkPlayed(vm.sid))
            }
            PillButton(label = "Delete", color = Lumina.red, icon = Icons.Default.Delete) {
                onEvent(PhoneHubEvent.Voicemail.Delete(vm.sid))
            }
        }
    }
}

/**
 * Labelled value used only by the player pane, with the label uppercased above the value.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Column {
        Text(
                text = label.uppercase(),
                color = Lumina.textTertiary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
        )
        Text(text = value, color = Color.White, fontSize = 14.sp)
    }
}

@Composable
private fun PillButton(
        label: String,
        color: Color,
        icon: ImageVector,
        onClick: () -> Unit
) {
    // A 999.dp corner radius rounds both ends fully at any height. Clipping comes before
    // background and clickable so the fill and ripple keep the pill shape, and padding after
    // clickable makes the padded area part of the touch target.
    Row(
            modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(color.copy(alpha = 0.18f))
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .semantics { contentDescription = label },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description because the row's semantics already carry the label.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
        Text(text = label, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
