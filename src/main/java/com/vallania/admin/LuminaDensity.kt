package com.vallania.admin

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Layout tokens for dense admin surfaces (panels, rails, table rows),
 * drawn from [LuminaSpacing] and [LuminaRadius].
 */
object LuminaDensity {
    /** Page-level inset (toolbar, canvas). */
    val pageGutter: Dp = LuminaSpacing.gutter

    /** Vertical rhythm between major page chunks. */
    val SectionGap: Dp = LuminaSpacing.section

    /** Outer desktop panels, bento, chart sleeves. */
    val panelRadius: Dp = LuminaRadius.lg

    /** Dense inline elements: chips, icon buttons, table edges. */
    val inlineRadius: Dp = LuminaRadius.md

    /** Tight header-to-body gap under section titles. */
    val HeaderGap: Dp = 6.dp
}
