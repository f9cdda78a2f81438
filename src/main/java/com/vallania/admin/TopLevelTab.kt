/*
 * Describes a top-level tab with a label, an icon, an untyped route and a predicate that tests a
 * NavDestination against the tab.
 */
package com.vallania.admin

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavDestination

data class TopLevelTab(
    val label: String,
    val icon: ImageVector,
    val route: Any,
    val matchesRoute: (NavDestination) -> Boolean,
)
