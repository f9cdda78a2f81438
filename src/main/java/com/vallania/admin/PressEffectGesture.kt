/*
 * Drives a press animation on a shared scale Animatable: shrink on touch-down, spring back once
 * the press ends. Animations run in the given coroutine scope, so the gesture code never waits on
 * them.
 */
package com.vallania.admin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shrinks the scale while pressed and springs it back on release. */
internal class PressEffectGesture(
    private val coroutineScope: CoroutineScope,
    private val scale: Animatable<Float, AnimationVector1D>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // onPress runs once per press and does not wait for a tap to be recognised, so the effect
        // also shows on long presses.
        detectTapGestures(
            onPress = {
                coroutineScope.launch {
                    // Launched rather than awaited, so tryAwaitRelease starts at once; if the 80
                    // ms shrink is still running at release, the next animateTo on the same
                    // Animatable cancels it.
                    scale.animateTo(
                        0.97f,
                        animationSpec = tween(durationMillis = 80)
                    )
                }
                tryAwaitRelease()
                coroutineScope.launch {
                    // The result of tryAwaitRelease is ignored, so the scale returns to 1f whether
                    // the press was released or cancelled; the bouncy spring lets it overshoot
                    // slightly first.
                    scale.animateTo(
                        1f,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow)
                    )
                }
            }
        )
    }
}
