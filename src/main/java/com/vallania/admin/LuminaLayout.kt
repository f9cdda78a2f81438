/*
 * Shared Compose building blocks for the admin screens: modifier extensions that paint translucent
 * panels, a width-capped pane, small header, metric and pill widgets, and a layout telemetry hook.
 * LuminaPageFrame caps the screen width at its maximum, sorts that width into a LuminaWidthBucket
 * through rememberLuminaWidthBucket, and passes the bucket into its content inside
 * LuminaCenteredPane. The caller can pass the same bucket to ReportLuminaLayoutTelemetry, which
 * sends it as a Datadog RUM custom action. The only remembered value is the bucket, keyed on the
 * width it was computed from.
 */
package com.vallania.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumActionType

/**
 * Panel background whose strength scales with emphasis: the glassCard fill, its border and the
 * tint gradient all grow linearly with emphasis, and the tint fades diagonally to transparent on
 * top of glassCard.
 */
internal fun Modifier.luminaPanel(
    cornerRadius: Dp = LuminaDensity.panelRadius,
    tint: Color = Lumina.blue,
    emphasis: Float = 0f,
): Modifier {
    // Example: emphasis 0 gives fill 0.2, stroke 0.12 and tint alpha 0.08 with no accent edge;
    // emphasis 1 gives 0.28, 0.16 and 0.18, and the accent edge turns on because 1 is above 0.35.
    val fillAlpha = 0.2f + (emphasis * 0.08f)
    val strokeAlpha = 0.12f + (emphasis * 0.04f)
    return this
        .glassCard(
            cornerRadius = cornerRadius,
            fillAlpha = fillAlpha,
            borderAlpha = strokeAlpha,
            accentEdge = emphasis > 0.35f,
        )
        .background(
            Brush.linearGradient(
                listOf(
                    tint.copy(alpha = 0.08f + (emphasis * 0.1f)),
                    Color.Transparent,
                ),
            ),
        )
}

/**
 * Flatter inner panel for use inside a luminaPanel. The fill and the one-dp border share the same
 * corner shape, so the border follows the rounded fill exactly.
 */
internal fun Modifier.luminaInlinePanel(
    cornerRadius: Dp = LuminaDensity.inlineRadius,
    accent: Color = Color.White,
): Modifier {
    return this
        .background(
            Lumina.bgSurface2.copy(alpha = 0.78f),
            shape = RoundedCornerShape(cornerRadius),
        )
        .border(
            width = 1.dp,
            color = accent.copy(alpha = 0.08f),
            shape = RoundedCornerShape(cornerRadius),
        )
}

@Composable
internal fun rememberLuminaWidthBucket(maxWidthDp: Int): LuminaWidthBucket {
    // Keyed on the width, so the bucket is recomputed only when the width changes and is reused
    // across recompositions otherwise.
    return remember(maxWidthDp) {
        // Thresholds are inclusive: 1120 and up is Expanded, 720 to 1119 is Medium, and anything
        // narrower, including zero or negative input, is Compact.
        when {
            maxWidthDp >= 1120 -> LuminaWidthBucket.Expanded
            maxWidthDp >= 720 -> LuminaWidthBucket.Medium
            else -> LuminaWidthBucket.Compact
        }
    }
}

@Composable
internal fun LuminaCenteredPane(
    modifier: Modifier = Modifier,
    maxWidthDp: Int = 640,
    contentAlignment: Alignment = Alignment.TopCenter,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = contentAlignment,
    ) {
        // widthIn comes before fillMaxSize, so the inner box fills the outer one but never grows
        // wider than maxWidthDp; the outer alignment centres it when there is extra room.
        Box(
            modifier = Modifier
                .widthIn(max = maxWidthDp.dp)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
internal fun LuminaPageFrame(
    modifier: Modifier = Modifier,
    maxWidthDp: Int = 960,
    content: @Composable BoxScope.(LuminaWidthBucket) -> Unit,
) {
    // The bucket comes from the width the pane gets: the screen's, capped at the pane's maximum.
    val widthBucket = rememberLuminaWidthBucket(minOf(maxWidthDp, LocalConfiguration.current.screenWidthDp))
    LuminaCenteredPane(modifier = modifier, maxWidthDp = maxWidthDp) {
        content(widthBucket)
    }
}

/**
 * Header row with an optional leading icon, a title with an optional subtitle, and an optional
 * trailing action pill.
 */
@Composable
internal fun LuminaSectionHeader(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = LuminaDensity.pageGutter, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Box(
                modifier = Modifier
                    .background(
                        Lumina.blue.copy(alpha = 0.14f),
                        shape = RoundedCornerShape(LuminaRadius.md),
                    )
                    .padding(8.dp),
            ) {
                // The icon is drawn with a null contentDescription, so accessibility services rely
                // on the title text beside it.
                Icon(icon, contentDescription = null, tint = Lumina.blue)
            }
        }
        // weight(1f) gives the text column all leftover width, which pushes the action pill to the
        // right edge and lets long titles ellipsize before they overlap it.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.1).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank subtitles are treated like null, so an empty string adds no empty line or
            // extra spacing.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = Lumina.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The pill needs both a non-blank label and a callback; if either one is missing, nothing
        // is drawn and the row stays text only.
        if (!actionLabel.isNullOrBlank() && onAction != null) {
            Surface(
                onClick = onAction,
                color = Lumina.bgSurface2.copy(alpha = 0.9f),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(999.dp),
            ) {
                Text(
                    text = actionLabel,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                    color = Lumina.blue,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Label and value stacked inside a luminaInlinePanel tinted with the accent. The label is
 * upper-cased and kept to one line, and the value may wrap to two lines before it is ellipsized.
 */
@Composable
internal fun LuminaMetricCluster(
    label: String,
    value: String,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .luminaInlinePanel(accent = accent)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = label.uppercase(),
            color = accent.copy(alpha = 0.78f),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
            maxLines = 1,
        )
        Text(
            text = value,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Compact label/value chip on an accent-tinted capsule. Both texts are single-line with no
 * overflow setting, so long values are clipped instead of ellipsized.
 */
@Composable
internal fun LuminaStatPill(
    label: String,
    value: String,
    accent: Color,
) {
    Surface(
        color = accent.copy(alpha = 0.12f),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(999.dp),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = accent.copy(alpha = 0.76f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Text(
                text = value,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun ReportLuminaLayoutTelemetry(
    page: String,
    widthBucket: LuminaWidthBucket,
    mode: String? = null,
) {
    // Runs when the composable first enters composition and again whenever page, bucket or mode
    // changes; recomposition with the same keys sends nothing.
    LaunchedEffect(page, widthBucket, mode) {
        // When the Datadog SDK is not initialized, the effect ends quietly and sends nothing.
        if (!Datadog.isInitialized()) return@LaunchedEffect
        val rum = GlobalRumMonitor.get()
        rum.addAction(
            RumActionType.CUSTOM,
            "lumina_layout",
            buildMap {
                put("page", page)
                // The enum name is lower-cased, so Medium is sent as "medium".
                put("width_bucket", widthBucket.name.lowercase())
                // The mode attribute is left out entirely when it is null or blank, not sent as an
                // empty value.
                mode?.takeIf { it.isNotBlank() }?.let { put("mode", it) }
            },
        )
    }
}
