/*
 * Two full-screen backdrops that paint gradients in drawBehind over the whole box. One is a static
 * glow from two corners on the base colour. The other is a bottom glow whose height animates with
 * a download's progress.
 */
package com.vallania.admin

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The phone hub's canvas: the deep base with soft blue and violet light from opposite corners. */
@Composable
fun GradientMeshBackground(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxSize()
            .background(Lumina.bgBase)
            .drawBehind {
                // Each glow is a radial gradient centred on a corner, blue at the top-left and
                // violet at the bottom-right, fading out at 70% of the larger side.
                drawRect(Brush.radialGradient(listOf(Lumina.blue.copy(alpha = 0.18f), Color.Transparent), Offset.Zero, size.maxDimension * 0.7f))
                drawRect(Brush.radialGradient(listOf(Lumina.violet.copy(alpha = 0.16f), Color.Transparent), Offset(size.width, size.height), size.maxDimension * 0.7f))
            }
    )
}

/**
 * The update overlay's backdrop: zaffre glow rising from the bottom edge; while downloading it
 * rises with [progress] (0..1).
 */
@Composable
fun CobaltRoastingBackground(isDownloading: Boolean, progress: Float, modifier: Modifier = Modifier) {
    // Heat rests at 0.3 and, while downloading, runs from 0.3 to 0.8 with progress; progress 0.5
    // gives 0.55. Clamping keeps out-of-range progress inside that span, and changes animate.
    val heat by animateFloatAsState(if (isDownloading) 0.3f + 0.5f * progress.coerceIn(0f, 1f) else 0.3f, label = "cobaltHeat")
    Box(
        modifier
            .fillMaxSize()
            .drawBehind {
                // The zaffre stop sits at 1 − heat, so it climbs from 0.7 to 0.2 as heat rises and
                // always stays between the transparent top and the glow at the bottom.
                drawRect(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        (1f - heat) to Lumina.zaffre.copy(alpha = 0.25f),
                        1f to Lumina.glow.copy(alpha = 0.45f),
                    )
                )
            }
    )
}
