/*
 * Keeps the assistant screen's back icon, clear-conversation icon, typing-indicator row and retry
 * label as object properties, so each lambda is created once and the same instance is passed on
 * every recomposition.
 */
package com.vallania.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AiAssistantScreenSingletons {
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back",
        tint = Lumina.textPrimary)
  }

  /**
   * Tint is the fourth positional argument, so textTertiary colors this 18 dp icon.
   */
  internal val clearConversationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Clear conversation",
        Modifier.size(18.dp),
        Lumina.textTertiary)
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
   */
  internal val typingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    Row(Modifier.fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp),
        horizontalArrangement = Arrangement.Start) {
      // Full width with Start arrangement keeps the dots at the leading edge, which is the right
      // side in right-to-left layouts.
      PrismBounceDots()
    }
  }

  internal val retryLabel: @Composable () -> Unit = {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically) {
      // A null description leaves the icon unlabeled for accessibility; the Retry text beside it
      // gives the meaning.
      Icon(Icons.Default.Refresh, null,
          Modifier.size(12.dp),
          Lumina.red)
      Text("Retry", color = Lumina.red, fontSize = 11.sp,
          fontWeight = FontWeight.SemiBold)
    }
  }
}
