/*
 * Renders the SMS tab from an SmsUiState. It shows the thread list when openThreadPhone is null
 * and the open conversation otherwise. Nothing here changes state. Every tap or keystroke becomes
 * a PhoneHubEvent passed to onEvent, so the screen only changes once the owner supplies a new
 * SmsUiState. A Loading value that carries a previous result keeps showing that result rather than
 * a spinner, so a refresh does not blank what is on screen. The conversation stacks a header, the
 * message history, optional template chips and a composer whose text lives in state.composeBody.
 */
package com.vallania.admin.feature.phone.impl.tabs.sms

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallania.admin.Lumina
import com.vallania.admin.LuminaGlassStyle
import com.vallania.admin.LuminaSurface
import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.CallDirection
import com.vallania.admin.core.model.phone.SmsMessage
import com.vallania.admin.core.model.phone.SmsThread
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import com.vallania.admin.feature.phone.impl.SmsUiState
import com.vallania.admin.feature.phone.impl.format.DateFormatter
import com.vallania.admin.feature.phone.impl.format.PhoneFormatter
import com.vallania.admin.feature.phone.impl.shared.EmptyState
import com.vallania.admin.feature.phone.impl.shared.ErrorState
import com.vallania.admin.feature.phone.impl.shared.LoadingState

/** SMS tab: the conversation list, or the open conversation with its composer and templates. */
@Composable
fun SmsTab(
    state: SmsUiState,
    onEvent: (PhoneHubEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Conversation emits its header, history, templates and composer without a wrapping layout of
    // its own, so this Column's 10 dp spacing is what separates them.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Read once into a local so the null check carries into the else branch and Conversation
        // receives a non-null String.
        val phone = state.openThreadPhone
        if (phone == null) {
            // Loading with a previous list shows the old list, and Loading with none shows a
            // spinner. An empty Success shows the empty message. Error offers a retry that asks
            // for a refresh of the Sms tab.
            when (val t = state.threads) {
                is Async.Loading -> t.previous?.let { ThreadList(it, onEvent) } ?: LoadingState()
                is Async.Success -> if (t.value.isEmpty()) EmptyState("No messages yet") else ThreadList(t.value, onEvent)
                is Async.Error -> ErrorState(t.message.id) { onEvent(PhoneHubEvent.Refresh(PhoneTabDestination.Sms)) }
            }
        } else {
            Conversation(phone, state, onEvent)
        }
    }
}

/**
 * Lists one card per thread, and tapping a card sends OpenThread with that thread's phone. The
 * LazyColumn key is the phone, so keys must be unique: the list may hold at most one thread per
 * number.
 */
@Composable
private fun ThreadList(threads: List<SmsThread>, onEvent: (PhoneHubEvent) -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(threads, key = { it.phone }) { thread ->
            LuminaSurface(
                modifier = Modifier.fillMaxWidth(),
                style = LuminaGlassStyle.Standard,
                shape = RoundedCornerShape(14.dp),
                onClick = { onEvent(PhoneHubEvent.Sms.OpenThread(thread.phone)) },
            ) {
                Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                    // Falls back to the US-formatted number when the thread has no displayName.
                    Text(
                        thread.displayName ?: PhoneFormatter.formatUs(thread.phone),
                        color = Lumina.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // Previews the last message body on one ellipsized line, or shows an empty
                    // line when the thread has no last message.
                    Text(
                        thread.lastMessage?.body.orEmpty(),
                        color = Lumina.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Builds the open conversation from state. Back sends CloseThread. The history comes from
 * state.openThread, and the composer and template chips both write through UpdateCompose.
 */
@Composable
private fun Conversation(phone: String, state: SmsUiState, onEvent: (PhoneHubEvent) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "‹ Back", color = Lumina.blue, fontSize = 14.sp,
            modifier = Modifier.clickable { onEvent(PhoneHubEvent.Sms.CloseThread) }.padding(end = 12.dp),
        )
        // Only the phone string reaches this function, so the header always shows the formatted
        // number, never a display name.
        Text(PhoneFormatter.formatUs(phone), color = Lumina.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    when (val t = state.openThread) {
        // A null openThread means the conversation has not been loaded yet and is treated like
        // Loading. The safe cast takes previous only from a real Loading, so null and a Loading
        // without previous both show the spinner.
        null, is Async.Loading -> (t as? Async.Loading)?.previous?.let { Messages(it.messages) } ?: LoadingState()
        is Async.Success -> if (t.value.messages.isEmpty()) EmptyState("No messages with this number") else Messages(t.value.messages)
        is Async.Error -> ErrorState(t.message.id) { onEvent(PhoneHubEvent.Refresh(PhoneTabDestination.Sms)) }
    }
    // A chip sends the same UpdateCompose event that typing sends, carrying only the template
    // body, so the composer text becomes the template rather than having it appended.
    if (state.templates.isNotEmpty()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Template ids serve as LazyRow keys and must be unique.
            items(state.templates, key = { it.id }) { template ->
                LuminaSurface(
                    style = LuminaGlassStyle.Clear,
                    shape = RoundedCornerShape(999.dp),
                    onClick = { onEvent(PhoneHubEvent.Sms.UpdateCompose(template.body)) },
                ) {
                    Text(template.title, color = Lumina.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The field is controlled: it displays state.composeBody and only reports edits. A
        // keystroke appears only after the owner writes the new text back into state.
        OutlinedTextField(
            value = state.composeBody,
            onValueChange = { onEvent(PhoneHubEvent.Sms.UpdateCompose(it)) },
            placeholder = { Text("Message") },
            modifier = Modifier.weight(1f),
        )
        // Send sends nothing when the text is empty or whitespace only. Otherwise it sends the
        // phone and the current text. This code does not clear the field.
        LuminaSurface(
            style = LuminaGlassStyle.Zaffre,
            shape = RoundedCornerShape(12.dp),
            onClick = {
                if (state.composeBody.isNotBlank()) onEvent(PhoneHubEvent.Sms.Send(phone, state.composeBody))
            },
        ) {
            Text("Send", color = Lumina.textPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
        }
    }
}

/**
 * Draws every message at once in a plain Column, not a lazy list. Any direction other than Inbound
 * counts as the user's own message and is right-aligned in the Zaffre style. Inbound messages are
 * left-aligned in the Standard style.
 */
@Composable
private fun Messages(messages: List<SmsMessage>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        messages.forEach { message ->
            val mine = message.direction != CallDirection.Inbound
            Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                LuminaSurface(
                    style = if (mine) LuminaGlassStyle.Zaffre else LuminaGlassStyle.Standard,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        Text(message.body, color = Lumina.textPrimary, fontSize = 14.sp)
                        // The timestamp is whatever DateFormatter.formatTimestamp makes of the
                        // message's ISO string.
                        Text(DateFormatter.formatTimestamp(message.sentAtIso), color = Lumina.textTertiary, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}
