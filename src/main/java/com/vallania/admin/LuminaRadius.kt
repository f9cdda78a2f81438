/*
 * Fixed corner-radius scale in dp, from 4 dp up to a 999 dp pill.
 */
package com.vallania.admin

import androidx.compose.ui.unit.dp

object LuminaRadius {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 28.dp
    val pill = 999.dp
}
