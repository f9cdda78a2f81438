package com.vallania.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The glass finishes of panels, surfaces and buttons: a fill over the canvas and a microstroke
 * edge, from the faintest ([Clear]) to the solid brand fill ([Zaffre]).
 */
enum class LuminaGlassStyle(val fill: Color, val border: Color) {
    /**
     * Clear takes plain white at fixed alphas; the other styles take Lumina tokens.
     */
    Clear(Color.White.copy(alpha = 0.04f), Color.White.copy(alpha = 0.10f)),
    Standard(Lumina.GlassMedium, Lumina.GlassBorder),
    DeepRefraction(Lumina.glassFallback, Lumina.glow.copy(alpha = 0.35f)),
    Zaffre(Lumina.zaffre.copy(alpha = 0.9f), Lumina.glow.copy(alpha = 0.5f)),
}

/** A glass panel in [style] and [shape]; with [onClick] the whole surface is one button. */
@Composable
fun LuminaSurface(
    modifier: Modifier = Modifier,
    style: LuminaGlassStyle = LuminaGlassStyle.Standard,
    shape: Shape = RoundedCornerShape(LuminaRadius.lg),
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Every style gets the same 1 dp stroke; only its colour varies.
    val border = BorderStroke(1.dp, style.border)
    // Only this overload makes the Surface clickable. Without onClick, pointer input is left to
    // the content.
    if (onClick != null) {
        Surface(onClick = onClick, modifier = modifier, shape = shape, color = style.fill, border = border, content = content)
    } else {
        Surface(modifier = modifier, shape = shape, color = style.fill, border = border, content = content)
    }
}

/**
 * Frosted glass panel: a faint white fill over the canvas with a thin microstroke edge;
 * [elevated] adds a soft shadow so the panel floats above its background, and [accentEdge] tints
 * the edge with the glow accent.
 */
fun Modifier.glassCard(
    cornerRadius: Dp = LuminaRadius.lg,
    fillAlpha: Float = 0.09f,
    borderAlpha: Float = 0.16f,
    elevated: Boolean = false,
    accentEdge: Boolean = false,
): Modifier = glass(RoundedCornerShape(cornerRadius), fillAlpha, borderAlpha, elevated, accentEdge)

/** The same glass as [glassCard] on a circle, for avatars and round buttons. */
fun Modifier.glassCircle(
    fillAlpha: Float = 0.09f,
    elevated: Boolean = false,
): Modifier = glass(CircleShape, fillAlpha, 0.16f, elevated, accentEdge = false)

/**
 * glassCircle always passes a border alpha of 0.16 and no accent edge.
 */
private fun Modifier.glass(shape: Shape, fillAlpha: Float, borderAlpha: Float, elevated: Boolean, accentEdge: Boolean): Modifier {
    val edge = Color.White.copy(alpha = borderAlpha)
    // A gradient between two equal colours paints a solid stroke, so both branches produce a Brush
    // for border.
    val stroke = if (accentEdge) Brush.linearGradient(listOf(Lumina.glow.copy(alpha = 0.6f), edge)) else Brush.linearGradient(listOf(edge, edge))
    // The shadow comes first so it is drawn beneath the fill. clip = false leaves content
    // unclipped by the shadow.
    return (if (elevated) shadow(12.dp, shape, clip = false) else this)
        .background(Color.White.copy(alpha = fillAlpha), shape)
        .border(1.dp, stroke, shape)
}
