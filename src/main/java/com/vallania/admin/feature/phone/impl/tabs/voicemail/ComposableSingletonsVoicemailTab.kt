/*
 * Holds one shared composable lambda that draws the automirrored back-arrow icon, tinted with
 * Lumina.textSecondary and labelled for screen readers.
 */
package com.vallania.admin.feature.phone.impl.tabs.voicemail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.vallania.admin.Lumina

/**
 * As a val on an object, backIcon is created once, so every caller receives the same lambda
 * instance.
 */
internal object ComposableSingletonsVoicemailTab {
  // Back-arrow icon shown in the voicemail detail header.
  val backIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Back to voicemail list",
          tint = Lumina.textSecondary,
      )
  }
}
