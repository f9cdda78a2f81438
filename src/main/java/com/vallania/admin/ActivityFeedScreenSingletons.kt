/*
 * Holds one back-arrow icon composable as an object property, so the same lambda instance is
 * reused wherever it is passed.
 */
package com.vallania.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ActivityFeedScreenSingletons {
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back",
        tint = Color.White)
  }
}
