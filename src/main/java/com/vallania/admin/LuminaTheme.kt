/*
 * Supplies the design system's colors and motion through static composition locals that fall back
 * to default instances, and takes typography from MaterialTheme. It also adds two kinds of press
 * feedback. pressEffect keeps a per-element Animatable scale that PressEffectGesture drives.
 * LuminaButton keeps a pressed flag that LuminaButtonPress sets, animates its scale from that
 * flag, and calls onClick on tap.
 */
package com.vallania.admin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Central "source of truth" accessor for the Lumina design system:
 *
 *   LuminaTheme.colors
 *   LuminaTheme.motion
 *   LuminaTheme.typography.headlineLarge
 */
object LuminaTheme {
    /**
     * Returns the LuminaColors from the nearest provider, or a default LuminaColors() when none is
     * provided.
     */
    val colors: LuminaColors
        @Composable get() = LocalLuminaColors.current

    val motion: LuminaMotion
        @Composable get() = LocalLuminaMotion.current

    val typography: Typography
        @Composable get() = MaterialTheme.typography
}

/**
 * Static locals do not track readers, so changing the provided value recomposes the whole subtree;
 * they suit values that rarely change.
 */
val LocalLuminaColors = staticCompositionLocalOf { LuminaColors() }

val LocalLuminaMotion = staticCompositionLocalOf { LuminaMotion() }

/** Scales the element down a little while it is pressed (see [PressEffectGesture]). */
fun Modifier.pressEffect(): Modifier = composed {
    // The gesture gets this scope so it can launch scale animations outside composition.
    val coroutineScope = rememberCoroutineScope()
    // Remembered per element and starting at 1f, so the current scale survives recomposition.
    val scale = remember { Animatable(1f) }
    this
        .graphicsLayer {
            // The scale is read inside the layer block, so animation frames only redraw the layer
            // and do not recompose.
            scaleX = scale.value
            scaleY = scale.value
        }
        .pointerInput(Unit, PressEffectGesture(coroutineScope, scale))
}

/**
 * Glass button: a row of [content] on the [style] glass that taps lightly when pressed (see
 * [LuminaButtonPress]), sinks a little while held, and calls [onClick] on release.
 */
@Composable
fun LuminaButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: LuminaGlassStyle = LuminaGlassStyle.Standard,
    content: @Composable RowScope.() -> Unit,
) {
    val haptics = LocalLuminaHaptics.current
    val isPressed = remember { mutableStateOf(false) }
    // A pressed button animates to 0.96f, or 4% smaller, and springs back to 1f on release.
    val scale by animateFloatAsState(if (isPressed.value) 0.96f else 1f, label = "luminaButtonScale")
    // One shape is shared by background and border so their corners line up.
    val shape = RoundedCornerShape(LuminaRadius.md)
    Row(
        modifier = modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .background(style.fill, shape)
            .border(1.dp, style.border, shape)
            .pointerInput(onClick) {
                detectTapGestures(onPress = LuminaButtonPress(haptics, isPressed), onTap = { onClick() })
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
