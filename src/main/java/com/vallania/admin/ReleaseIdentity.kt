/*
 * Describes a release's version text and palette and shows it as an animated badge.
 * currentReleaseIdentity builds the values from BuildConfig. releaseIdentityFromJson lays a JSON
 * payload over those values, one field at a time. ReleaseBadge turns an identity into a rounded,
 * gradient-bordered label: the release colour name, then the series text. All hex strings pass
 * through composeColor, so a malformed colour changes the badge's appearance but never throws.
 */
package com.vallania.admin

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The hex fields are kept as raw strings; the Color properties below convert them on demand.
 */
data class ReleaseIdentity(
    val displayVersion: String,
    val technicalVersion: String,
    val releaseColor: String,
    val releaseSeries: Int,
    val releasePatch: Int,
    val releaseMicro: Int = 0,
    val versionCode: Int,
    val accentHex: String,
    val accentSecondaryHex: String,
    val gradientStartHex: String,
    val gradientEndHex: String,
    val surfaceTintHex: String,
    val borderTintHex: String,
) {
    /**
     * Each getter parses the hex string again on every read. Any string that cannot be parsed
     * yields composeColor's fixed fallback colour.
     */
    val accentColor: Color get() = composeColor(accentHex)
    val accentSecondaryColor: Color get() = composeColor(accentSecondaryHex)
    val gradientStartColor: Color get() = composeColor(gradientStartHex)
    val gradientEndColor: Color get() = composeColor(gradientEndHex)
    val surfaceTintColor: Color get() = composeColor(surfaceTintHex)
    val borderTintColor: Color get() = composeColor(borderTintHex)

    /**
     * The separator is added only when the builder already holds the technical version. For
     * example, "2.4.1" with code 57 gives "2.4.1 • Build 57", a blank version gives "Build 57",
     * and a code of 0 or below leaves only the version, or an empty string.
     */
    val technicalLabel: String get() = buildString {
        if (technicalVersion.isNotBlank()) append(technicalVersion)
        if (versionCode > 0) {
            if (isNotBlank()) append(" • ")
            append("Build ")
            append(versionCode)
        }
    }
}

/**
 * All values are compile-time BuildConfig constants, so every call returns an equal identity.
 */
fun currentReleaseIdentity(): ReleaseIdentity = ReleaseIdentity(
    displayVersion = BuildConfig.RELEASE_DISPLAY_VERSION,
    technicalVersion = BuildConfig.RELEASE_TECHNICAL_VERSION,
    releaseColor = BuildConfig.RELEASE_COLOR,
    releaseSeries = BuildConfig.RELEASE_SERIES,
    releasePatch = BuildConfig.RELEASE_PATCH,
    releaseMicro = BuildConfig.RELEASE_MICRO,
    versionCode = BuildConfig.VERSION_CODE,
    accentHex = BuildConfig.RELEASE_ACCENT,
    accentSecondaryHex = BuildConfig.RELEASE_ACCENT_SECONDARY,
    gradientStartHex = BuildConfig.RELEASE_GRADIENT_START,
    gradientEndHex = BuildConfig.RELEASE_GRADIENT_END,
    surfaceTintHex = BuildConfig.RELEASE_SURFACE_TINT,
    borderTintHex = BuildConfig.RELEASE_BORDER_TINT
)

/**
 * Each key missing from the payload falls back to the build's own value. displayVersion first
 * tries "displayVersion", then "versionName", then the build value. releaseMicro is not read here,
 * so it takes the constructor default of 0 rather than the build's value.
 */
fun releaseIdentityFromJson(payload: JSONObject): ReleaseIdentity {
    val fallback = currentReleaseIdentity()
    return ReleaseIdentity(
        displayVersion = payload.optString("displayVersion", payload.optString("versionName", fallback.displayVersion)),
        technicalVersion = payload.optString("technicalVersion", fallback.technicalVersion),
        releaseColor = payload.optString("releaseColor", fallback.releaseColor),
        releaseSeries = payload.optInt("releaseSeries", fallback.releaseSeries),
        releasePatch = payload.optInt("releasePatch", fallback.releasePatch),
        versionCode = payload.optInt("versionCode", fallback.versionCode),
        accentHex = payload.optString("accent", fallback.accentHex),
        accentSecondaryHex = payload.optString("accentSecondary", fallback.accentSecondaryHex),
        gradientStartHex = payload.optString("gradientStart", fallback.gradientStartHex),
        gradientEndHex = payload.optString("gradientEnd", fallback.gradientEndHex),
        surfaceTintHex = payload.optString("surfaceTint", fallback.surfaceTintHex),
        borderTintHex = payload.optString("borderTint", fallback.borderTintHex)
    )
}

@Composable
fun ReleaseBadge(
    identity: ReleaseIdentity,
    modifier: Modifier = Modifier,
    subdued: Boolean = false
) {
    val shape = RoundedCornerShape(if (subdued) 16.dp else 18.dp)
    // The transition runs for as long as the badge is in composition, reversing between its two
    // bounds. Non-subdued badges swing between 0.90 and 1.02, so the largest border alpha is 1.02
    // × 0.58 ≈ 0.59, which still stays below 1.
    val infiniteTransition = rememberInfiniteTransition(label = "release-badge")
    val borderPulseAlpha by infiniteTransition.animateFloat(
        initialValue = if (subdued) 0.88f else 0.90f,
        targetValue = if (subdued) 1.00f else 1.02f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = if (subdued) 2600 else 2200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "release-badge-border-pulse"
    )
    // The series text is the display version with the colour name removed from its front. For
    // example, "Amber 3.2" with colour "Amber" gives "3.2". If nothing remains after trimming, the
    // full display version is used instead.
    val colorText = identity.releaseColor
    val seriesText = identity.displayVersion
        .removePrefix(colorText)
        .trim()
        .ifBlank { identity.displayVersion }

    val leadingLabel = buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = identity.accentColor,
                fontWeight = FontWeight.Bold
            )
        ) {
            append(colorText)
        }
        // When no prefix was stripped, seriesText equals displayVersion, so only the colour name
        // is shown. This keeps the colour name from being printed twice when displayVersion is
        // just the colour.
        if (seriesText != identity.displayVersion) {
            append(" ")
            withStyle(
                SpanStyle(
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
            ) {
                append(seriesText)
            }
        }
    }

    // Subdued badges keep a static border; otherwise the inner stops follow the pulse.
    val borderBrush = Brush.linearGradient(
        colors = listOf(
            identity.borderTintColor.copy(alpha = 0.18f),
            identity.accentColor.copy(alpha = if (subdued) 0.30f else borderPulseAlpha * 0.52f),
            identity.accentSecondaryColor.copy(alpha = if (subdued) 0.38f else borderPulseAlpha * 0.58f),
            identity.gradientEndColor.copy(alpha = if (subdued) 0.34f else borderPulseAlpha * 0.48f),
            identity.borderTintColor.copy(alpha = 0.18f)
        )
    )

    // The border is drawn on the outer Box, and the 1.dp padding applied after it pulls the
    // Surface inward. This keeps the surface from covering the stroke, which is up to 1.2.dp wide.
    Box(
        modifier = modifier
            .then(
                Modifier.border(
                    width = if (subdued) 1.dp else 1.2.dp,
                    brush = borderBrush,
                    shape = shape
                )
            )
            .padding(1.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The Surface uses the same shape as the border, so its corners follow the stroke. It is
        // nearly opaque, at alpha 0.94 or 0.98.
        Surface(
            shape = shape,
            color = identity.surfaceTintColor.copy(alpha = if (subdued) 0.94f else 0.98f)
        ) {
            // The radial glow fades out to a fully transparent surface tint, so only the centre of
            // the badge is tinted.
            Row(
                modifier = Modifier
                    .background(
                        Brush.radialGradient(
                            listOf(
                                identity.accentColor.copy(alpha = if (subdued) 0.09f else 0.14f),
                                identity.gradientEndColor.copy(alpha = if (subdued) 0.06f else 0.11f),
                                identity.surfaceTintColor.copy(alpha = 0f)
                            )
                        )
                    )
                    .padding(
                        horizontal = if (subdued) 12.dp else 14.dp,
                        vertical = if (subdued) 7.dp else 8.dp
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = leadingLabel,
                    fontSize = if (subdued) 11.sp else 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.06.sp
                )
            }
        }
    }
}

/**
 * This wraps ReleaseBadge with its default non-subdued, animated style.
 */
@Composable
fun ReleaseIdentitySummary(
    identity: ReleaseIdentity,
    modifier: Modifier = Modifier
) {
    ReleaseBadge(identity = identity, modifier = modifier)
}

/**
 * parseColor rejects strings it does not recognise by throwing. Catching Throwable makes every
 * bad, empty or unusual input return the same constant colour instead.
 */
internal fun composeColor(hex: String): Color = try {
    Color(android.graphics.Color.parseColor(hex))
} catch (_: Throwable) {
    Color(0xFF3B82F6)
}
