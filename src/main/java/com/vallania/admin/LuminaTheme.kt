package com.vallania.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * Central "source of truth" accessor for the Lumina design system:
 *
 *   LuminaTheme.colors
 *   LuminaTheme.motion
 *   LuminaTheme.typography.headlineLarge
 */
object LuminaTheme {
    val colors: LuminaColors
        @Composable get() = LocalLuminaColors.current

    val motion: LuminaMotion
        @Composable get() = LocalLuminaMotion.current

    val typography: Typography
        @Composable get() = MaterialTheme.typography
}
