/*
 * Holds the visibility flag, scale and alpha that drive a heart overlay, which pops in with a
 * bouncy spring, holds briefly, then shrinks and fades out.
 */
package com.vallania.admin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─── Heart animation ───────────────────────────────────────────────

private class HeartState {
    val isVisible = mutableStateOf(false)
    val scale = Animatable(0f)
    val alpha = Animatable(0f)

    suspend fun showHeart() {
        isVisible.value = true
        // coroutineScope suspends until both launched animations finish, so showHeart returns only
        // after the heart is hidden and faded.
        coroutineScope {
            launch {
                scale.snapTo(0.5f)
                scale.animateTo(1.2f, spring(dampingRatio = 0.4f))
                delay(300)
                scale.animateTo(0f, tween(200))
                isVisible.value = false
            }
            launch {
                alpha.snapTo(1f)
                // Alpha stays fully opaque for 400 ms, then fades over 200 ms, independent of the
                // scale timeline.
                delay(400)
                alpha.animateTo(0f, tween(200))
            }
        }
    }
}
