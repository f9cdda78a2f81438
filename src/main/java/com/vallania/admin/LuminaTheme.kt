package com.vallania.admin

import androidx.compose.animation.core.Animatable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Central "source of truth" accessor for the Lumina design system:
 *
 *   LuminaTheme.colors
 *   LuminaTheme.motion
 *   LuminaTheme.typography.headlineLarge
 */
object LuminaTheme {
    val colors: LuminaColors
        @Composable get() = LocalLuminaColors.current

    val motion: LuminaMotion
        @Composable get() = LocalLuminaMotion.current

    val typography: Typography
        @Composable get() = MaterialTheme.typography
}

val LocalLuminaColors = staticCompositionLocalOf { LuminaColors() }

val LocalLuminaMotion = staticCompositionLocalOf { LuminaMotion() }

/** Scales the element down a little while it is pressed (see [LuminaThemePressEffectClosure1x2x1]). */
fun Modifier.pressEffect(): Modifier = composed {
    val coroutineScope = rememberCoroutineScope()
    val scale = remember { Animatable(1f) }
    this
        .graphicsLayer {
            scaleX = scale.value
            scaleY = scale.value
        }
        .pointerInput(Unit, LuminaThemePressEffectClosure1x2x1(coroutineScope, scale))
}
