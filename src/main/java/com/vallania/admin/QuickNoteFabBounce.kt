/*
 * Plays a one-shot shrink-and-rebound on the given scale Animatable, suspending the calling
 * coroutine until both steps finish.
 */
package com.vallania.admin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class QuickNoteFabBounce(
    private val fabScale: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Quick press-down, then spring back to full size
        fabScale.animateTo(0.9f, tween(50))
        // A damping ratio of 0.5 lets the scale overshoot past 1 briefly before settling, which
        // produces the bounce.
        fabScale.animateTo(1f, spring(stiffness = 400f, dampingRatio = 0.5f))
    }
}
