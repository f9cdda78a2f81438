/*
 * Holds Compose spring specs for Float animations in two groups of three: spatial specs whose
 * damping rises from 0.85 to 1.0 as stiffness rises from 400 to 600, and effect specs all at
 * damping 1.0 with stiffness 800, 500 and 200.
 */
package com.vallania.admin

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring

/**
 * Damping below 1.0 lets spatialExpressive and spatialStandard overshoot slightly before settling,
 * while 1.0 settles without overshoot; higher stiffness settles sooner, so effectsFast finishes
 * before effectsSlow.
 */
data class LuminaMotion(
    // Spatial (Expressive)
    val spatialExpressive: AnimationSpec<Float> = spring(dampingRatio = 0.85f, stiffness = 400f),
    val spatialStandard: AnimationSpec<Float> = spring(dampingRatio = 0.95f, stiffness = 500f),
    val spatialSubtle: AnimationSpec<Float> = spring(dampingRatio = 1.0f, stiffness = 600f),
    
    // Effects
    val effectsFast: AnimationSpec<Float> = spring(dampingRatio = 1.0f, stiffness = 800f),
    val effectsStandard: AnimationSpec<Float> = spring(dampingRatio = 1.0f, stiffness = 500f),
    val effectsSlow: AnimationSpec<Float> = spring(dampingRatio = 1.0f, stiffness = 200f)
)
