package com.vallania.admin

import androidx.compose.ui.graphics.Color

/**
 * Lumina ERP color palette.
 */
data class LuminaColors(
    // Primary
    val primary: Color = Color(0xFF3B82F6),
    val zaffre: Color = Color(0xFF0014A8),
    val glow: Color = Color(0xFF6366F1),
    // Background / surfaces
    val background: Color = Color(0xFF0A0A0F),
    val surface: Color = Color(0xFF12121A),
    val onSurface: Color = Color(0xFFFFFFFF),
    // Text
    val textPrimary: Color = Color(0xFFFFFFFF),
    val textSecondary: Color = Color(0xFFFFFFFF).copy(alpha = 0.6f),
    val textTertiary: Color = Color(0xFFFFFFFF).copy(alpha = 0.4f),
    // State
    val error: Color = Color(0xFFEF4444),
    val success: Color = Color(0xFF10B981),
)
