/*
 * Holds the analytics screen's white back-arrow icon, labeled "Back" for accessibility, as one
 * lambda reused wherever it is passed.
 */
package com.vallania.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object AnalyticsScreenSingletons {
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back",
        tint = Color.White)
  }
}
