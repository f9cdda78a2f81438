/*
 * Holds fixed Compose colours as read-only properties of a single object, so every reader gets the
 * same Color values; the comment headings only group them and carry no theme or state.
 */
package com.vallania.admin

import androidx.compose.ui.graphics.Color

/**
 * Shared accent and neutral colours.
 */
object LuminaPalette {
  // ── Deep accents ────────────────────────────────────────────────────────
  val blueDeep = Color(0xFF2563EB)
  /**
   * Each value is an ARGB literal whose leading FF byte makes the colour fully opaque; a lower
   * leading byte would let content beneath show through.
   */
  val violetDeep = Color(0xFF7C3AED)
  val greenDeep = Color(0xFF059669)
  val amberDeep = Color(0xFFD97706)

  // ── Tints ───────────────────────────────────────────────────────────────
  val skyTint = Color(0xFF7DD3FC)
  val amber = Color(0xFFF59E0B)
  val amberBright = Color(0xFFFBBF24)

  // ── Accents ─────────────────────────────────────────────────────────────
  val pink = Color(0xFFEC4899)
  val cyan = Color(0xFF06B6D4)
  val emerald = Color(0xFF22C55E)
  val mint = Color(0xFF34D399)
  val blueLink = Color(0xFF60A5FA)
  val indigoLink = Color(0xFF818CF8)

  // ── Status / neutrals ───────────────────────────────────────────────────
  val neutral = Color(0xFF6B7280)
  val redDeep = Color(0xFFDC2626)
  val sky = Color(0xFF38BDF8)
  val lavender = Color(0xFFA78BFA)
  val gold = Color(0xFFFCD34D)

  /**
   * periwinkle sits outside the headed groups.
   */
  val periwinkle = Color(0xFFB4C6FF)

  // ── Surfaces ────────────────────────────────────────────────────────────
  val surfaceMuted = Color(0xFF1C1C26)
  /**
   * surfaceRaised is brighter than surfaceMuted in every channel, 0x2A2A38 against 0x1C1C26.
   */
  val surfaceRaised = Color(0xFF2A2A38)

  // ── Muted outline, text and icon colours ────────────────────────────────
  val outlineMuted = Color(0xFF3A3A4E)
  /**
   * textMuted is brighter than iconMuted in every channel, 0x9494A8 against 0x6B6B80.
   */
  val textMuted = Color(0xFF9494A8)
  val iconMuted = Color(0xFF6B6B80)
}
