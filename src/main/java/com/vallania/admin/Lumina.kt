package com.vallania.admin

import androidx.compose.ui.graphics.Color

/**
 * THE LUMINA PALETTE — Single Source of Truth
 * All glass colors, backgrounds, and accents live here.
 */
object Lumina {
    // ─── BACKGROUNDS ───────────────────────────────────────────────────
    val bgBase     = Color(0xFF0A0A0F)   // Deep space black — canvas always visible
    val bgSurface1 = Color(0xFF12121A)   // Primary canvas base for blur targets
    val bgSurface2 = Color(0xFF1A1A24)   // Panel depth
    val bgSurface3 = Color(0xFF22222E)   // Nested panel depth

    // ─── ACCENTS — apply directly to icon tints ─────────────────────────
    val blue    = Color(0xFF3B82F6)  // Primary action, links, active nav
    val violet  = Color(0xFF8B5CF6)  // Atmosphere, focus, selected states
    val glow    = Color(0xFF6366F1)  // Cool highlight tint, borders
    /**
     * Same value as Glow, so changing one does not change the other.
     */
    val Indigo  = Color(0xFF6366F1)  // Deep accent, gradients
    val zaffre  = Color(0xFF0014A8)  // Vivid blue, FAB fill
    val green   = Color(0xFF10B981)  // Success, live status
    val warning = Color(0xFFF59E0B)  // Alert, caution
    val red     = Color(0xFFF87171)  // Destructive, error
    /**
     * Differs from Red; the two are not interchangeable.
     */
    val error   = Color(0xFFEF4444)

    // ─── TEXT ────────────────────────────────────────────────────────────
    val textPrimary   = Color(0xFFFFFFFF)
    /**
     * Alpha 0x99 is 153/255, about 60% white; the tiers below step down to about 45% (0x73) and
     * 30% (0x4D).
     */
    val textSecondary = Color(0x99FFFFFF)
    val textTertiary  = Color(0x73FFFFFF)
    val textHint      = Color(0x4DFFFFFF)

    // ─── NAV — the icon tint ─────────────────────────────────────────────
    val NavBar       = Color(0xFF12121A)   // Surface 1 — foundation, slightly lifted
    val NavSelected  = blue               // Active icon, maximum contrast
    val NavUnselected = Color(0x66FFFFFF) // 40% white — present but receding
    /**
     * Alpha 0x33 is 51/255, about 20% of Blue.
     */
    val NavIndicator = Color(0x333B82F6)  // Blue 20% — pill behind active icon

    // ─── GLASS — Modern Glassmorphism system ────────────────────────────
    // Light  = UI elements floating FROM the canvas toward the eye (Components, Cards).
    // Medium = Content resting ON the canvas (Base card, Sheets).
    // Border = Optical "Microstroke" edge for glass integration.
    val GlassLight  = Color(0x24FFFFFF)   // Whisper-thin frost on overlays/chips
    /**
     * Alpha 0x17 is about 9%, below GlassLight's 0x24 (about 14%), so resting content reads
     * fainter than floating elements.
     */
    val GlassMedium = Color(0x17FFFFFF)   // Base layer: clean transparency
    val GlassBorder = Color(0x29FFFFFF)   // Ghost crystalline microstroke
    val border = GlassBorder              // Dividers
    val GlassHighlight = Color(0x38FFFFFF) // Selected state: strong presence
    /**
     * Alpha 0xEB is about 92%, nearly opaque, so text stays readable where blur is not drawn.
     */
    val glassFallback = Color(0xEB16161E) // Solid readable fallback
    val GlassSheet    = Color(0xF214141C) // Opaque-enough sheet chrome
    /**
     * Alpha 0xE0 is about 88%, which lets roughly an eighth of the canvas show through.
     */
    val GlassNavBar   = Color(0xE012121A) // Translucent nav bar — canvas influences it gently
}
