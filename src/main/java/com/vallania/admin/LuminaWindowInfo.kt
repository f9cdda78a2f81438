package com.vallania.admin

import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType

/**
 * Lightweight data class that captures the current responsive
 * window size class and device form factor state.
 */
data class LuminaWindowInfo(
    val isCompactWidth: Boolean = true,
    val isMediumWidth: Boolean = false,
    val isExpandedWidth: Boolean = false,
    val isCompactHeight: Boolean = true,
    val isTabletop: Boolean = false,
    val isLandscape: Boolean = false,
) {
    /**
     * Computes the appropriate [NavigationSuiteType] based on the current
     * window size class.
     */
    val navType: NavigationSuiteType
        get() = when {
            // Expanded width is checked first so it wins if several width flags are set; both
            // expanded and medium widths get a rail, and compact width, or no flag set, falls back
            // to a bottom bar.
            isExpandedWidth -> NavigationSuiteType.NavigationRail
            // Medium width shares the rail with expanded width, so only compact width (the
            // default) yields a bottom bar.
            isMediumWidth -> NavigationSuiteType.NavigationRail
            else -> NavigationSuiteType.NavigationBar
        }
}
