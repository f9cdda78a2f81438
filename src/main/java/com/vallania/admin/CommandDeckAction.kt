/*
 * Describes one command deck tile: title, caption, route string, icon, gradient colors and an
 * optional badge.
 */
package com.vallania.admin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private at top level, so only code in this file can use it.
 */
private data class CommandDeckAction(
    val title: String,
    val caption: String,
    val route: String,
    val icon: ImageVector,
    val gradient: List<Color>,
    val badge: String? = null
)
