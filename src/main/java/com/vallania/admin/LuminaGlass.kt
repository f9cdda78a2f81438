package com.vallania.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Frosted glass panel: a faint white fill over the canvas with a thin microstroke edge
 * ([Lumina.GlassBorder]); [elevated] adds a soft shadow so the panel floats above its background.
 */
fun Modifier.glassCard(
    cornerRadius: Dp = LuminaRadius.lg,
    fillAlpha: Float = 0.09f,
    elevated: Boolean = false,
): Modifier = glass(RoundedCornerShape(cornerRadius), fillAlpha, elevated)

/** The same glass as [glassCard] on a circle, for avatars and round buttons. */
fun Modifier.glassCircle(
    fillAlpha: Float = 0.09f,
    elevated: Boolean = false,
): Modifier = glass(CircleShape, fillAlpha, elevated)

private fun Modifier.glass(shape: Shape, fillAlpha: Float, elevated: Boolean): Modifier =
    (if (elevated) shadow(12.dp, shape, clip = false) else this)
        .background(Color.White.copy(alpha = fillAlpha), shape)
        .border(1.dp, Lumina.GlassBorder, shape)
