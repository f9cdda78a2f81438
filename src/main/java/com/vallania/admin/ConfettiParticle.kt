/*
 * Holds one confetti particle's position, velocity, color, size and rotation.
 */
package com.vallania.admin

import androidx.compose.ui.graphics.Color

/**
 * Only x and y are var, so position can be updated in place.
 */
private data class ConfettiParticle(
    var x: Float, var y: Float,
    val vx: Float, val vy: Float,
    val color: Color,
    val size: Float,
    val rotation: Float,
    val rotationSpeed: Float
)
