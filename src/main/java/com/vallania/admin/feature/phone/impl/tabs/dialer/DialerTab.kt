/*
 * Draws a phone dialer from a DialerUiState and turns keypad, call, backspace and match taps into
 * PhoneHubEvents sent through onEvent; nothing here changes the digits itself, so the screen only
 * updates when the caller supplies a new state. From top to bottom the column shows the formatted
 * number, up to three contact matches or the search status, a call prep card once it has loaded,
 * and then the keypad and action row pinned to the bottom. Every tap plays haptic feedback.
 * Placing a call hands the raw digits to onCall and then emits a Place event with the same digits.
 */
package com.vallania.admin.feature.phone.impl.tabs.dialer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.vallania.admin.Lumina
import com.vallania.admin.LuminaGlassStyle
import com.vallania.admin.LuminaSurface
import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.CallPrep
import com.vallania.admin.feature.phone.impl.DialerUiState
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import com.vallania.admin.feature.phone.impl.format.PhoneFormatter

// ─────────────────────────────────────────────────────────────────────────────
// Dialer tab: number display, contact matches, call prep, keypad and
// call / backspace actions.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun DialerTab(
    state: DialerUiState,
    onEvent: (PhoneHubEvent) -> Unit,
    /** Called with the raw digits when a call is placed. */
    onCall: (rawDigits: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once per composition and captured by every tap lambda below, including the keypad's own
    // copy.
    val haptics = LocalHapticFeedback.current

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(12.dp))

        // Formatted display
        Text(
            text = PhoneFormatter.formatUs(state.digits).ifEmpty { " " },
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.Light,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    // The visible text falls back to a single space when formatUs returns an empty
                    // string, while the spoken description always uses the raw, unformatted
                    // digits.
                    contentDescription = "Dialed number ${state.digits}"
                },
        )

        Spacer(Modifier.height(8.dp))

        // ── On-screen matches ────────────────────────────────────────────
        when (val m = state.matches) {
            is Async.Success -> if (m.value.isNotEmpty()) {
                // A Success with a non-empty list shows match cards at any digit count, even one
                // digit, whereas the empty and Loading messages below need at least three digits
                // and the Error message shows at any count.
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // At most three matches are shown, in list order; tapping one sends
                    // SelectMatch with that match's id and leaves it to the event handler to act
                    // on the selection.
                    m.value.take(3).forEach { match ->
                        ContactMatchCard(
                            name = match.name,
                            company = match.company,
                            phone = match.phone,
                            onTap = {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                onEvent(PhoneHubEvent.Dialer.SelectMatch(match.id))
                            },
                        )
                    }
                }
            } else if (state.digits.length >= 3) {
                // An empty result with only one or two digits shows nothing at all, so short
                // inputs never display "No matching contacts".
                Text(
                    text = "No matching contacts",
                    color = Lumina.textTertiary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                )
            }

            is Async.Loading -> if (state.digits.length >= 3) {
                // The loading row is also held back until three digits, so for "55" a pending
                // search shows no spinner.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 1.5.dp,
                        color = Lumina.textTertiary,
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = "Searching contacts…",
                        color = Lumina.textTertiary,
                        fontSize = 12.sp,
                    )
                }
            }

            is Async.Error -> Text(
                text = "Contact search unavailable — dial continues as normal",
                color = Lumina.textTertiary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            )
        }

        // The call prep card is drawn only for a Success value; Loading and Error leave this area
        // empty with no placeholder.
        Spacer(Modifier.height(16.dp))

        // ── Call prep card ───────────────────────────────────────────────
        val prep = state.callPrep
        if (prep is Async.Success) {
            // CallPrepCard renders whatever talking points and context the state holds, with no
            // check against the current digits.
            CallPrepCard(prep = prep.value)
        }

        // Weighted spacer takes all leftover column height, which pushes the keypad and action row
        // to the bottom however tall the matches and prep card are.
        Spacer(Modifier.weight(1f))

        // ── 4x3 dial pad ────────────────────────────────────────────────
        DialerKeypad(onEvent = onEvent)

        Spacer(Modifier.height(16.dp))

        // ── Call action row ─────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Empty slot balancing the backspace button on the right.
            Box(Modifier.size(56.dp))
            // A blank number greys the button and its tint, and a tap then gives only a light
            // haptic with no call and no event; the check uses isBlank, while the backspace button
            // below appears for any non-empty string.
            ActionIcon(
                contentDescription = if (state.digits.isBlank()) "Call — enter a number first" else "Call ${state.digits}",
                background = if (state.digits.isBlank()) Lumina.bgSurface3 else Lumina.green,
                size = 64.dp,
                onClick = {
                    if (state.digits.isNotBlank()) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        // onCall runs before the Place event, and both receive the digits captured
                        // when this lambda was composed.
                        onCall(state.digits)
                        onEvent(PhoneHubEvent.Dialer.Place(state.digits))
                    } else {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                },
                content = {
                    Icon(
                        imageVector = Icons.Default.Call,
                        contentDescription = null,
                        tint = if (state.digits.isBlank()) Lumina.textTertiary else Color.White,
                    )
                },
            )
            // Backspace; long-press clears the whole number.
            if (state.digits.isNotEmpty()) {
                // Backspace appears only while there are digits; a tap sends Backspace and a long
                // press sends Clear.
                ActionIconLongPress(
                    contentDescription = "Backspace. Long-press to clear.",
                    background = Lumina.bgSurface3,
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onEvent(PhoneHubEvent.Dialer.Backspace)
                    },
                    onLongClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onEvent(PhoneHubEvent.Dialer.Clear)
                    },
                    content = {
                        Icon(
                            imageVector = Icons.Default.Backspace,
                            contentDescription = null,
                            tint = Color.White,
                        )
                    },
                )
            } else {
                // Same 56.dp size as the left spacer and the backspace button, so SpaceBetween
                // keeps the call button centred whether or not backspace is shown.
                Box(Modifier.size(56.dp))
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun DialerKeypad(onEvent: (PhoneHubEvent) -> Unit) {
    // Each key is a pair of the character to append and a caption drawn under it; "1", "*" and "#"
    // have empty captions, and the "+" under "0" matches its long-press action.
    val rows = listOf(
        listOf("1" to "" , "2" to "ABC", "3" to "DEF"),
        listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
        listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
        listOf("*" to "", "0" to "+", "#" to ""),
    )
    val haptics = LocalHapticFeedback.current
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Each button has weight 1f, so the three keys split the row width equally and
                // take their height from the 1.4 width-to-height ratio; a tap appends
                // digit.first() as a Char.
                row.forEach { (digit, letters) ->
                    DialButton(
                        digit = digit,
                        letters = letters,
                        // Long-press "0" replaces the last character with "+".
                        onLongPress = if (digit == "0") {
                            {
                                // Order matters: Backspace is sent before Append('+'), so if
                                // Backspace removes the last character, "5550" becomes "555+".
                                // Only "0" gets a long-press handler; every other key gets null.
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                onEvent(PhoneHubEvent.Dialer.Backspace)
                                onEvent(PhoneHubEvent.Dialer.Append('+'))
                            }
                        } else null,
                        onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onEvent(PhoneHubEvent.Dialer.Append(digit.first()))
                        },
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1.4f)
                            .padding(horizontal = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * Round tappable button; its Icon content passes a null description, so the label set in semantics
 * is what accessibility services announce.
 */
@Composable
private fun ActionIcon(
    contentDescription: String,
    onClick: () -> Unit,
    background: Color,
    size: Dp = 56.dp,
    content: @Composable () -> Unit,
) {
    // Clipping to CircleShape before background and clickable makes both the fill and the touch
    // ripple circular.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .clickable(onClick = onClick)
            .semantics {
                this.contentDescription = contentDescription
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Same as ActionIcon except for combinedClickable, which adds the long-press callback and needs
 * the ExperimentalFoundationApi opt-in.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun ActionIconLongPress(
    contentDescription: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    background: Color,
    size: Dp = 56.dp,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .semantics {
                this.contentDescription = contentDescription
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}

// ─────────────────────────────────────────────────────────────────────────────
// ContactMatchCard — one tappable contact match
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun ContactMatchCard(
    name: String,
    company: String?,
    phone: String,
    onTap: () -> Unit,
) {
    // The whole card is one tap target through LuminaSurface's onClick; the texts inside have no
    // click handlers of their own.
    LuminaSurface(
        style = LuminaGlassStyle.Standard,
        shape = RoundedCornerShape(12.dp),
        onClick = onTap,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = name,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A company that is null, empty or whitespace-only is skipped entirely rather than
            // drawn as an empty line; the check also smart-casts company to a non-null String.
            if (!company.isNullOrBlank()) {
                Text(
                    text = company,
                    color = Lumina.textSecondary,
                    fontSize = 11.sp,
                )
            }
            // Formatted with the same formatUs call as the dialed-number display, so the match and
            // the typed number look alike.
            Text(
                text = PhoneFormatter.formatUs(phone),
                color = Lumina.blue,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Stacks a fixed "CALL PREP" header, one bullet line per talking point, and an optional context
 * line, each 6.dp apart.
 */
@Composable
fun CallPrepCard(prep: CallPrep) {
    LuminaSurface(
        style = LuminaGlassStyle.DeepRefraction,
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "CALL PREP",
                color = Lumina.violet,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            // Points are shown in list order with a "• " prefix; an empty list leaves only the
            // header.
            prep.talkingPoints.forEach { point ->
                Text(
                    text = "• $point",
                    color = Color.White,
                    fontSize = 12.sp,
                )
            }
            // The context line is drawn only when recentContext is non-null; an empty string still
            // adds an empty Text.
            prep.recentContext?.let {
                Text(
                    text = it,
                    color = Lumina.textSecondary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
