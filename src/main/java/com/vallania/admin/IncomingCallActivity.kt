/*
 * Shows a full-screen incoming-call screen that rings while it is visible and lets the user answer
 * or decline. `IncomingCallActivity` starts the ringing, builds `IncomingCallScreen` with answer
 * and decline callbacks, and watches `CallSessionStore.state` so it closes once its call is no
 * longer ringing. `IncomingCallScreen` reads the caller resolution from the same store to pick the
 * display name, detail line, accent colour and edge glow, then draws the avatar, the pulsing rings
 * and two action buttons. Each button gives a short vibration before running its callback.
 * `AnsweredElsewhereBanner` is a separate overlay that shows a name from
 * `CallSessionStore.answeredElsewhere` and clears it after six seconds.
 */
package com.vallania.admin

import android.content.Context
import android.os.Bundle
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Full-screen activity of CallManager's incoming-call notification (extras "from" and
 * "call_sid"): shows [IncomingCallScreen] over the lock screen and rings while it shows; answer
 * and decline stop the ringing, go to [CallManager] and close it. It closes as well once its
 * invite no longer rings (answered or declined elsewhere, cancelled or timed out).
 */
class IncomingCallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the activity appear above the keyguard and wake the display, so the call can be
        // taken without unlocking first.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // Falls back to "Unknown" when the extra is missing. The screen shows this text only when
        // the store has no non-blank resolved name.
        val from = intent.getStringExtra("from") ?: "Unknown"
        // Rings (tone and vibration as the settings say) while the screen shows
        IncomingCallAlertManager.startIncomingCallAlert()
        // May be null if the extra is absent. The watcher below then compares the store's sid
        // against null.
        val callSid = intent.getStringExtra("call_sid")
        // Runs in `lifecycleScope`, so the wait is cancelled when the activity is destroyed.
        // `first` suspends until the predicate holds. If the store already points at another sid,
        // or is out of the Ringing phase, the activity stops the alert and finishes at once.
        lifecycleScope.launch {
            CallSessionStore.state.first { it.incomingCallSid != callSid || it.phase != CallConnectionPhase.Ringing }
            IncomingCallAlertManager.stopIncomingCallAlert()
            finish()
        }
        // Both callbacks stop the alert before handing off to `CallManager`, so the ringing ends
        // even before `finish` takes effect.
        setContent {
            IncomingCallScreen(
                callerName = from,
                onAnswer = {
                    IncomingCallAlertManager.stopIncomingCallAlert()
                    CallManager.answerCall()
                    finish()
                },
                onDecline = {
                    IncomingCallAlertManager.stopIncomingCallAlert()
                    CallManager.rejectCall()
                    finish()
                }
            )
        }
    }

    /**
     * Stops the alert again on every way out, including back navigation and a system-driven
     * destroy, not only the answer, decline and watcher paths.
     */
    override fun onDestroy() {
        IncomingCallAlertManager.stopIncomingCallAlert()
        super.onDestroy()
    }
}

/**
 * Recomposes whenever `CallSessionStore.state` changes, so a caller resolution that arrives after
 * the activity opened updates the name, colours and glow in place. `callerName` is used only as
 * the fallback name.
 */
@Composable
fun IncomingCallScreen(
    callerName: String,
    onAnswer: () -> Unit,
    onDecline: () -> Unit
) {
    val context = LocalContext.current
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val callSession by CallSessionStore.state.collectAsStateWithLifecycle()
    val resolution = callSession.callerResolution
    // A null resolution or a blank display name falls back to `callerName`. For example, a
    // resolved name of " " shows the intent's "from" text instead.
    val displayName = resolution?.displayName?.takeIf { it.isNotBlank() } ?: callerName
    val matchKind = resolution?.matchKind ?: CallerMatchKind.Unknown
    // For Matched, null parts are dropped and the rest are joined with a bullet. For example,
    // company "Acme" with no detail label gives "Acme". When both are null the join is empty, and
    // `ifBlank` turns it into "Known contact".
    val matchDetail = when (matchKind) {
        CallerMatchKind.Matched -> listOfNotNull(
            resolution?.companyName,
            resolution?.detailLabel
        )
            .joinToString(" • ")
            .ifBlank { "Known contact" }
        CallerMatchKind.Likely -> "Possible CRM match"
        CallerMatchKind.Unknown -> "Lumina line"
    }
    val accentColor = when (matchKind) {
        CallerMatchKind.Matched -> Lumina.green
        CallerMatchKind.Likely -> Lumina.blue
        CallerMatchKind.Unknown -> Lumina.glow
    }

    // Swings between 0.4 and 0.8 over 1500 ms and back again. It is later scaled by 0.6, so the
    // halo alpha moves between 0.24 and 0.48.
    val avatarGlow by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
        ),
        label = "avatarGlow"
    )

    // Only a full match gets the CRM edge glow. Likely and Unknown callers share the plain
    // incoming-call glow, though their accent colours still differ.
    val glowState = when (matchKind) {
        CallerMatchKind.Matched -> EdgeGlowState.CrmMatch
        CallerMatchKind.Likely -> EdgeGlowState.IncomingCall
        CallerMatchKind.Unknown -> EdgeGlowState.IncomingCall
    }

    LuminaEdgeSurface(
        glowState = glowState,
        modifier = Modifier.fillMaxSize(),
        strokeWidth = 3.dp,
        cornerRadius = 38.dp
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Lumina.bgBase
        ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // `maxWidth` here is the full screen width, measured before the inner column's 480 dp
            // cap. Any screen narrower than 420 dp therefore gets the smaller avatar, type,
            // spacing and button sizes.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                val isCompact = maxWidth < 420.dp
                val heroSpacing = if (isCompact) 20.dp else 28.dp
                val actionHeight = if (isCompact) 58.dp else 64.dp
                // `widthIn` comes before `fillMaxSize`, so the column fills the height but never
                // grows wider than 480 dp. `SpaceBetween` pins the identity card to the top and
                // the button row to the bottom.
                Column(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxSize()
                        .padding(start = 24.dp, end = 24.dp, top = 72.dp, bottom = 40.dp)
                        .align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .glassCard(cornerRadius = 28.dp, fillAlpha = 0.06f, elevated = true)
                        .padding(horizontal = 16.dp, vertical = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                // The children stack in declaration order: rings at the back, then the glow halo,
                // then the avatar on top. All three are centred on the same point.
                Box(contentAlignment = Alignment.Center) {
                    PulsingRings(
                        accent = accentColor,
                        size = if (isCompact) 180.dp else 200.dp
                    )
                    // Sits between the rings (180 or 200 dp) and the avatar (108 or 120 dp), so
                    // the halo shows as a soft band around the avatar.
                    Box(
                        modifier = Modifier
                            .size(if (isCompact) 130.dp else 145.dp)
                            .alpha(avatarGlow * 0.6f)
                            .background(
                                brush = Brush.radialGradient(
                                    listOf(accentColor.copy(alpha = 0.22f), Color.Transparent)
                                ),
                                shape = CircleShape
                            )
                    )
                    CallIdentityAvatar(
                        name = displayName,
                        accent = accentColor,
                        modifier = Modifier.size(if (isCompact) 108.dp else 120.dp)
                    )
                }

                Spacer(modifier = Modifier.height(heroSpacing))
                // The header says "Known caller" only for a full match. Likely and Unknown callers
                // both read "Incoming call".
                CallStateLabel(
                    text = if (matchKind == CallerMatchKind.Matched) "Known caller" else "Incoming call",
                    tint = accentColor
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = displayName,
                    fontSize = if (isCompact) 28.sp else 32.sp,
                    fontWeight = FontWeight.Bold,
                    color = Lumina.textPrimary,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    lineHeight = if (isCompact) 32.sp else 36.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The detail line takes the accent colour only for a full match. Other kinds use
                // the secondary text colour.
                Text(
                    text = matchDetail,
                    fontSize = 14.sp,
                    color = if (matchKind == CallerMatchKind.Matched) accentColor else Lumina.textSecondary,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                )
                }

                // Both buttons have weight 1f, so they split the width left after the 14 dp gap
                // equally.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = if (isCompact) 4.dp else 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    IncomingCallActionButton(
                        label = "Decline",
                        icon = Icons.Filled.CallEnd,
                        tint = Lumina.red,
                        modifier = Modifier.weight(1f),
                        height = actionHeight,
                        onClick = remember(context, onDecline) {
                            {
                                vibrateClick(context)
                                onDecline()
                            }
                        }
                    )
                    IncomingCallActionButton(
                        label = "Answer",
                        icon = Icons.Filled.Call,
                        tint = Lumina.green,
                        modifier = Modifier.weight(1f),
                        height = actionHeight,
                        onClick = remember(context, onAnswer) {
                            {
                                vibrateClick(context)
                                onAnswer()
                            }
                        }
                    )
                }
                }
            }
        }
        }
    }
}

/**
 * Upper-cases the label and spaces its letters widely. For example, "Known caller" is drawn as
 * "KNOWN CALLER".
 */
@Composable
private fun CallStateLabel(
    text: String,
    tint: Color
) {
    Text(
            text = text.uppercase(),
            color = tint,
        fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.6.sp
    )
}

@Composable
private fun CallIdentityAvatar(
    name: String,
    accent: Color,
    modifier: Modifier = Modifier
) {
    // Splits on spaces, "(" and "+", keeps pieces whose first character is a letter, and joins the
    // first letter of up to two of them in upper case. "mary ann lee" gives "MA". "+1 (555) 0100"
    // yields no letter-led pieces and gives an empty string.
    val initials = remember(name) {
        name
            .split(" ", "(", "+")
            .filter { it.isNotBlank() && it.first().isLetter() }
            .take(2)
            .joinToString("") { it.take(1).uppercase() }
    }
    // With no initials, for example for a number-only name, the avatar shows a phone icon instead
    // of text.
    val hasInitials = initials.isNotBlank()

    // The gradient runs from the match accent to violet, so the avatar colour tracks the caller's
    // match kind.
    Box(
        modifier = modifier
            .glassCircle()
            .background(
                brush = Brush.linearGradient(
                    listOf(accent.copy(alpha = 0.98f), Lumina.violet)
                ),
                shape = CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        if (hasInitials) {
            Text(
                text = initials,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                color = Lumina.textPrimary
            )
        } else {
            Icon(
                imageVector = Icons.Filled.PhoneInTalk,
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                tint = Lumina.textPrimary
            )
        }
    }
}

@Composable
private fun IncomingCallActionButton(
    label: String,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    height: Dp = 60.dp,
    onClick: () -> Unit
) {
    // Passing `onClick` to `Surface` makes the whole rounded tile clickable. The fill and border
    // use the tint at 0.16 and 0.32 alpha, while the label stays in the primary text colour.
    Surface(
        onClick = onClick,
        modifier = modifier
            .height(height)
            .glassCard(cornerRadius = 22.dp, elevated = true)
            .pressEffect(),
        shape = RoundedCornerShape(22.dp),
        color = tint.copy(alpha = 0.16f),
        border = androidx.compose.foundation.BorderStroke(
            width = 1.dp,
            color = tint.copy(alpha = 0.32f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The icon carries the label as its content description, so screen readers announce
            // the action name.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = tint
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = label,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = Lumina.textPrimary
            )
        }
    }
}

/**
 * Gives a 30 ms one-shot pulse at default amplitude. On API 31 and later it goes through
 * `VibratorManager`'s default vibrator. Older versions use the single vibrator service. If either
 * service lookup fails the safe cast yields null and nothing vibrates.
 */
private fun vibrateClick(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vibrator = (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
            ?.defaultVibrator
        vibrator?.vibrate(VibrationEffect.createOneShot(30L, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
            ?.vibrate(VibrationEffect.createOneShot(30L, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}

/**
 * Three concentric expanding rings around the avatar. They share one 1600ms
 * loop but are phased by [StartOffset] so they don't pulse together.
 */
@Composable
private fun PulsingRings(accent: Color, size: Dp, modifier: Modifier = Modifier) {
    // All six animations belong to this one transition. The local helpers are called
    // unconditionally and in a fixed order, so each state keeps its slot across recompositions.
    val t = rememberInfiniteTransition(label = "rings")
    // Each ring grows from 1x to 1.85x of `size` over 1600 ms, easing out. With `Restart` it snaps
    // back to 1x after each cycle.
    @Composable
    fun ringScale(offsetMs: Int, label: String): androidx.compose.runtime.State<Float> =
        t.animateFloat(
            initialValue = 1f,
            targetValue = 1.85f,
            animationSpec = infiniteRepeatable(
                animation = tween(1_600, easing = LinearOutSlowInEasing),
                repeatMode = androidx.compose.animation.core.RepeatMode.Restart,
                initialStartOffset = StartOffset(offsetMs)
            ),
            label = label
        )
    // The fade runs linearly from 0.55 to 0, in step with the matching scale. A ring is therefore
    // invisible at its largest, and the snap back to 1x is not seen.
    @Composable
    fun ringAlpha(offsetMs: Int, label: String): androidx.compose.runtime.State<Float> =
        t.animateFloat(
            initialValue = 0.55f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(
                animation = tween(1_600, easing = LinearEasing),
                repeatMode = androidx.compose.animation.core.RepeatMode.Restart,
                initialStartOffset = StartOffset(offsetMs)
            ),
            label = label
        )

    val s1 = ringScale(0, "r1s")
    val a1 = ringAlpha(0, "r1a")
    // The offsets 0, 533 and 1066 ms split the 1600 ms cycle into about thirds, so one ring starts
    // roughly every 533 ms.
    val s2 = ringScale(533, "r2s")
    val a2 = ringAlpha(533, "r2a")
    val s3 = ringScale(1_066, "r3s")
    val a3 = ringAlpha(1_066, "r3a")

    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // Rings are drawn in the order 3, 2, 1, so ring 1, which has no offset, is painted on top
        // of the later-starting rings.
        for ((scaleState, alphaState) in listOf(s3 to a3, s2 to a2, s1 to a1)) {
            Box(
                modifier = Modifier
                    .size(size)
                    .scale(scaleState.value)
                    .alpha(alphaState.value)
                    .background(
                        brush = Brush.radialGradient(
                            listOf(accent.copy(alpha = 0.45f), Color.Transparent)
                        ),
                        shape = CircleShape
                    )
            )
        }
    }
}

/**
 * Banner shown when the incoming call was answered by someone else.
 * Clears itself after 6 seconds.
 */
@Composable
fun AnsweredElsewhereBanner() {
    val who by CallSessionStore.answeredElsewhere.collectAsStateWithLifecycle()
    // When no name is set, the banner returns early and composes nothing, including the timer
    // below.
    val name = who ?: return
    // Keyed on the name, so a new name restarts the six-second timer. If the banner leaves
    // composition first, the delay is cancelled and the clear call never runs.
    LaunchedEffect(name) {
        delay(6_000)
        CallSessionStore.clearAnsweredElsewhere()
    }
    // Fills the screen only to anchor the card at the top centre. `statusBarsPadding` keeps the
    // card below the status bar.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        Surface(
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            shape = RoundedCornerShape(18.dp),
            color = Lumina.bgSurface3,
            shadowElevation = 12.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Lumina.green.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.PhoneInTalk,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Lumina.green
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Inserts the name from the store unchanged, for example "Answered by Sam".
                    Text(
                        text = "Answered by $name",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Lumina.textPrimary
                    )
                    Text(
                        text = "Your phone stopped ringing",
                        fontSize = 12.5.sp,
                        color = Color.White.copy(alpha = 0.62f)
                    )
                }
            }
        }
    }
}
