package com.vallania.admin

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Lumina ERP elevation tokens mapped to the MD3 shadow/tonal-elevation
 * scale. Use [level0] for flat surfaces, [level1]–[level2] for subtle lift
 * (cards, chips), [level3]–[level5] for floating elements (FABs, menus,
 * modals).
 */
object LuminaElevation {
    /** Flat — no shadow, base surface. */
    val level0: Dp = 0.dp

    /** Subtle — default cards, inputs. */
    val level1: Dp = 1.dp

    /** Raised — chips, cards on press, bottom sheet. */
    val level2: Dp = 3.dp

    /** Floating — FABs, dropdown menus, dialogs. */
    val level3: Dp = 6.dp

    /** High — modal dialogs, context menus. */
    val level4: Dp = 8.dp

    /** Overlay — navigation drawer, bottom app bar. */
    val level5: Dp = 12.dp
}
