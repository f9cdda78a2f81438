/*
 * Fixed spacing scale in dp, plus gutter and section values outside the main steps.
 */
package com.vallania.admin

import androidx.compose.ui.unit.dp

object LuminaSpacing {
    val none = 0.dp
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 48.dp

    val gutter = 14.dp
    val section = 10.dp
}
