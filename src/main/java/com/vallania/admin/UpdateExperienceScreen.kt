/*
 * Renders a full-screen update prompt whose every state comes from the caller: visibility,
 * release, changelog, size text, download progress, a downloading flag and an optional error
 * message. UpdateExperienceOverlay picks a headline and then a middle block, which is either an
 * error banner or the changelog. It then picks a bottom block, which is either a progress bar or
 * the two action buttons. The private composables keep no state of their own beyond the animated
 * progress value. Taps go back only through onUpdate and onDismiss, so the caller must change
 * isDownloading, errorMessage and progress to move the screen between states.
 */
package com.vallania.admin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Update prompt as a modal overlay: a translucent black scrim with the
 * [CobaltRoastingBackground] behind the prompt content. While downloading, the action
 * buttons are replaced by a compact progress bar.
 */
@Composable
fun UpdateExperienceOverlay(
        isVisible: Boolean,
        release: ReleaseIdentity,
        changelog: List<String>,
        size: String,
        progress: Float,
        isDownloading: Boolean,
        errorMessage: String? = null,
        onUpdate: () -> Unit,
        onDismiss: () -> Unit,
) {
    // Play the ripple haptic shortly after the overlay becomes visible.
    val haptics = LocalLuminaHaptics.current
    // Keyed on isVisible, so the effect restarts on every flip. If the overlay hides again within
    // the 200 ms delay, the running coroutine is cancelled and no haptic plays. Showing it again
    // replays the haptic.
    LaunchedEffect(isVisible) {
        if (isVisible) {
            delay(200)
            haptics.liquidRipple()
        }
    }
    // On entry the content fades in over 240 ms while scaling from 96% over 300 ms. On exit it
    // fades over 200 ms while scaling up to 102% over 240 ms, so it grows slightly in both
    // directions.
    val enter =
            fadeIn(animationSpec = tween(240)) +
                    scaleIn(animationSpec = tween(300), initialScale = 0.96f)
    val exit =
            fadeOut(animationSpec = tween(200)) +
                    scaleOut(animationSpec = tween(240), targetScale = 1.02f)

    // The scrim Box sits inside AnimatedVisibility, so it fades and scales with the prompt. It
    // stays composed until the exit animation ends.
    AnimatedVisibility(visible = isVisible, enter = enter, exit = exit) {
        Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.86f)),
                contentAlignment = Alignment.Center,
        ) {
            // Drawn first in the Box, so it sits behind the Column. It gets the same download flag
            // and progress as the bar below.
            CobaltRoastingBackground(isDownloading = isDownloading, progress = progress)
            // fillMaxWidth followed by widthIn(max = 440.dp) fills narrow screens but caps the
            // prompt at 440 dp on wider ones. The padding is applied outside the scroll, so it
            // stays fixed while the content scrolls.
            Column(
                    modifier =
                            Modifier.fillMaxWidth()
                                    .widthIn(max = 440.dp)
                                    .padding(horizontal = 20.dp, vertical = 24.dp)
                                    // Lets the content scroll when it exceeds the
                                    // available height, keeping the actions reachable.
                                    .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                        painter = painterResource(R.drawable.lumina_logo),
                        contentDescription = "Lumina",
                        modifier = Modifier.size(56.dp),
                )
                Spacer(Modifier.height(12.dp))

                // Compact glass pill with the version string.
                CompactVersionPill(release = release)

                Spacer(Modifier.height(16.dp))

                // Headline + size line.
                Text(
                        text =
                                when {
                                    // An error wins over downloading for the headline. If both are
                                    // set, the headline reads "Update failed", while the bottom
                                    // area still shows the progress bar, because that choice
                                    // checks only isDownloading.
                                    errorMessage != null -> "Update failed"
                                    isDownloading -> "Downloading…"
                                    else -> "Update available"
                                },
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                )
                // The size line is skipped when the text is blank or whitespace-only, and whenever
                // an error is shown. It stays visible while downloading.
                if (size.isNotBlank() && errorMessage == null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                            text = size,
                            color = Color.White.copy(alpha = 0.55f),
                            fontSize = 12.sp,
                    )
                }

                when {
                    // The error banner replaces the changelog rather than adding to it. With no
                    // error and an empty changelog, nothing sits between the headline block and
                    // the 20 dp spacer.
                    errorMessage != null -> {
                        Spacer(Modifier.height(14.dp))
                        ErrorBanner(message = errorMessage)
                    }
                    changelog.isNotEmpty() -> {
                        Spacer(Modifier.height(16.dp))
                        ChangelogList(changelog = changelog)
                    }
                }

                Spacer(Modifier.height(20.dp))

                // This choice depends only on isDownloading, so the buttons return as soon as the
                // caller clears that flag, whether or not an error is set.
                if (isDownloading) {
                    UpdateProgressArea(progress = progress)
                } else {
                    // Retrying and the first attempt both call onUpdate; only the label differs.
                    ActionRow(
                            primaryLabel = if (errorMessage != null) "Try again" else "Update now",
                            onPrimary = onUpdate,
                            onDismiss = onDismiss,
                    )
                }
            }
        }
    }
}

/** Compact glass pill showing the release colour and the version string. */
@Composable
private fun CompactVersionPill(release: ReleaseIdentity) {
    // A 999 dp corner radius is more than half of any realistic pill height. Compose clamps corner
    // sizes, so both ends come out fully round.
    LuminaSurface(
            modifier = Modifier,
            style = LuminaGlassStyle.DeepRefraction,
            shape = RoundedCornerShape(999.dp),
    ) {
        Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
        ) {
            // The release colour name is shown uppercased as a small label ahead of the version.
            Text(
                    text = release.releaseColor.uppercase(),
                    color = Lumina.glow,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
            )
            Spacer(Modifier.width(8.dp))
            // Strips the colour name from the front of the version so it is not shown twice. For
            // example, "Blue 1.2" with releaseColor "Blue" becomes " 1.2" and then "1.2" after
            // trim. removePrefix is case-sensitive, so "blue 1.2" would pass through unchanged.
            Text(
                    text = release.displayVersion.removePrefix(release.releaseColor).trim(),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Compact "What's new" card. Shows at most 3 entries, followed by a count of the
 * remaining ones.
 */
@Composable
private fun ChangelogList(changelog: List<String>) {
    LuminaSurface(
            modifier = Modifier.fillMaxWidth(),
            style = LuminaGlassStyle.Zaffre,
            shape = RoundedCornerShape(14.dp),
    ) {
        Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
        ) {
            Text(
                    text = "WHAT'S NEW",
                    color = Lumina.glow,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
            )
            Spacer(Modifier.height(8.dp))
            // At most the first three entries are drawn, each limited to three lines of text.
            changelog.take(3).forEach { entry ->
                Row(
                        modifier = Modifier.padding(bottom = 6.dp),
                        verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                            imageVector = Icons.Default.AutoAwesome,
                            contentDescription = null,
                            tint = Lumina.glow,
                            modifier = Modifier.size(12.dp).padding(top = 3.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                            text = entry,
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            maxLines = 3,
                    )
                }
            }
            // The footer counts the entries left out by take(3). Five entries show three plus "+2
            // more"; exactly three show no footer.
            if (changelog.size > 3) {
                Text(
                        text = "+${changelog.size - 3} more",
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Lays out two buttons that split the row width in a 1 : 1.6 ratio after the 10 dp gap. On a 400
 * dp row, 390 dp remains, giving "Not now" 150 dp and the primary button 240 dp.
 */
@Composable
private fun ActionRow(primaryLabel: String, onPrimary: () -> Unit, onDismiss: () -> Unit) {
    Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
    ) {
        // Dismissing only calls onDismiss. Hiding the overlay is left to the caller through
        // isVisible.
        LuminaButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f).height(48.dp),
                style = LuminaGlassStyle.Clear,
        ) { Text("Not now", color = Lumina.textSecondary) }
        // The primary button gets the wider weight and the accent glass style, and holds an icon
        // followed by the label.
        LuminaButton(
                onClick = onPrimary,
                modifier = Modifier.weight(1.6f).height(48.dp),
                style = LuminaGlassStyle.Zaffre,
        ) {
            Icon(
                    Icons.Default.RocketLaunch,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
            )
            Spacer(Modifier.width(8.dp))
            Text(primaryLabel, color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shows the caller's message verbatim, with no maxLines limit, unlike changelog entries, so long
 * errors grow the banner and rely on the column scrolling.
 */
@Composable
private fun ErrorBanner(message: String) {
    LuminaSurface(
            modifier = Modifier.fillMaxWidth(),
            style = LuminaGlassStyle.Standard,
            shape = RoundedCornerShape(12.dp),
    ) {
        Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                    imageVector = Icons.Default.ErrorOutline,
                    contentDescription = null,
                    tint = Lumina.red,
                    modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Clamps progress to 0..1 before animating, so -0.2 shows as 0 and 1.3 as 1. The low-stiffness
 * spring glides between successive progress updates instead of jumping.
 */
@Composable
private fun UpdateProgressArea(progress: Float) {
    val pct by
            animateFloatAsState(
                    targetValue = progress.coerceIn(0f, 1f),
                    animationSpec = spring(stiffness = Spring.StiffnessLow),
                    label = "progress",
            )
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
                modifier =
                        Modifier.fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color.White.copy(alpha = 0.1f)),
                contentAlignment = Alignment.TopStart,
        ) {
            // fillMaxWidth(pct) takes that fraction of the track width, so pct 0 gives an empty
            // track and 0.5 fills half. The clip on the outer track also rounds the fill's ends.
            Box(
                    modifier =
                            Modifier.fillMaxHeight()
                                    .fillMaxWidth(pct)
                                    .background(
                                            Brush.horizontalGradient(listOf(Lumina.zaffre, Lumina.glow))
                                    )
            )
        }
        Spacer(Modifier.height(8.dp))
        // The percentage is computed from the animated value, so it counts along with the bar.
        // toInt truncates, so 0.456 reads "45%", and "100%" appears only once the spring settles
        // on 1.
        Text(
                text = "${(pct * 100).toInt()}%",
                color = Lumina.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
        )
    }
}
