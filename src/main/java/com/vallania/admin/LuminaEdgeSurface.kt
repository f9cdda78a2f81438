/*
 * A framed box whose border is a two-colour linear gradient chosen by glow state, around content
 * clipped to the same rounded shape. A single infinite animation drives the alpha of both colours,
 * so the whole edge brightens and dims together.
 */
package com.vallania.admin

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Surface whose edge glows in the colour of [glowState], breathing slowly, around [content]:
 * the frame of the call screens.
 */
@Composable
fun LuminaEdgeSurface(
    glowState: EdgeGlowState,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 2.dp,
    cornerRadius: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit
) {
    // The when is an expression, so it covers every EdgeGlowState and any new state needs a colour
    // pair here. ActiveCall uses green at both ends, giving a flat edge.
    val (from, to) = when (glowState) {
        EdgeGlowState.IncomingCall -> Lumina.blue to Lumina.violet
        EdgeGlowState.CrmMatch -> Lumina.green to Lumina.blue
        EdgeGlowState.UnknownCaller -> Lumina.warning to Lumina.glow
        EdgeGlowState.VoicemailReview -> Lumina.violet to Lumina.glow
        EdgeGlowState.AiActive -> Lumina.glow to Lumina.violet
        EdgeGlowState.ActiveCall -> Lumina.green to Lumina.green
    }
    // Alpha runs from 0.45 to 1 over 1.8 s and back, a 3.6 s breath, and is applied equally to
    // both ends of the gradient.
    val glow by rememberInfiniteTransition(label = "edgeGlow").animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1_800), RepeatMode.Reverse),
        label = "edgeGlowAlpha"
    )
    val shape = RoundedCornerShape(cornerRadius)
    // The clip and the border share one shape, so content stays inside the rounded corners the
    // edge follows; a zero radius gives square corners.
    Box(
        modifier = modifier
            .clip(shape)
            .border(strokeWidth, Brush.linearGradient(listOf(from.copy(alpha = glow), to.copy(alpha = glow))), shape),
        content = content
    )
}

