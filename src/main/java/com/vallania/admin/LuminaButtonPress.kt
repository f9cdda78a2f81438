package com.vallania.admin

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Press handler for LuminaButton: haptic tap, then holds the pressed state until release. */
internal class LuminaButtonPress(
    private val haptics: LuminaHaptics,
    private val isPressed: MutableState<Boolean>
) : suspend (PressGestureScope, Offset) -> Unit {
    /**
     * Runs once per press. The tap is felt at touch-down, and isPressed stays true for the whole
     * hold, however the press ends.
     */
    override suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        haptics.glassTap()
        isPressed.value = true
        // tryAwaitRelease suspends until the pointer lifts or the gesture is cancelled, so the
        // pressed state clears in both cases.
        scope.tryAwaitRelease()
        isPressed.value = false
    }
}
