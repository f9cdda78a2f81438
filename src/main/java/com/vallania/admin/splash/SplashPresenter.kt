/*
 * Turns elapsed time and Skip events into a SplashPhase that is held in Compose state and returned
 * as SplashState. A one-shot timer steps through the phases and Skip jumps to Exiting. Once
 * Exiting is reached, onFinished fires 420 ms later.
 */
package com.vallania.admin.splash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow

@Composable
internal fun SplashPresenter(
    events: Flow<SplashEvent>,
    onFinished: () -> Unit,
): SplashState {
    var phase by remember { mutableStateOf(SplashPhase.Entering) }

    LaunchedEffect(Unit) {
        delay(100)
        // Each step advances only from the phase it expects to follow, so the timer never undoes a
        // Skip to Exiting.
        if (phase == SplashPhase.Entering) phase = SplashPhase.LogoRevealed
        delay(380)
        if (phase == SplashPhase.LogoRevealed) phase = SplashPhase.WordmarkRevealed
        delay(260)
        if (phase == SplashPhase.WordmarkRevealed) phase = SplashPhase.BadgeRevealed
        delay(560)
        if (phase != SplashPhase.Exiting) phase = SplashPhase.Exiting
    }

    // The effect is keyed on phase, so it restarts on each change, and reaching Exiting by either
    // path schedules onFinished once.
    LaunchedEffect(phase) {
        if (phase == SplashPhase.Exiting) {
            delay(420)
            onFinished()
        }
    }

    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                SplashEvent.Skip -> {
                    if (phase != SplashPhase.Exiting) {
                        phase = SplashPhase.Exiting
                    }
                }
            }
        }
    }

    return SplashState(phase = phase)
}
