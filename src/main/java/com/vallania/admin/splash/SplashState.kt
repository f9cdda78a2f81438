/*
 * Immutable snapshot of the splash screen's current animation phase, starting at Entering.
 */
package com.vallania.admin.splash

internal data class SplashState(
    val phase: SplashPhase = SplashPhase.Entering,
)
