/*
 * Describes one navigation destination: a route string, a visible label, and separate icons for
 * the unselected and selected states.
 */
package com.vallania.admin

import androidx.compose.ui.graphics.vector.ImageVector

data class LuminaNavItem(
    val route: String,
    val label: String,
    val unselectedIcon: ImageVector,
    val selectedIcon: ImageVector
)
