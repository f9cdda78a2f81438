package com.vallania.admin.feature.phone.impl

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Placeholder content for a hub page: the page title centred on the page.
 */
@Composable
internal fun PlaceholderTab(title: String) {
  // Fills the whole page so centring places the title mid-screen, not at the top corner.
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center,
  ) {
    // The title text is shown as given; an empty title renders nothing visible.
    Text(text = title, style = MaterialTheme.typography.titleMedium)
  }
}
