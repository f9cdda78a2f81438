/*
 * Defines three CRM entity kinds, each carrying the display label, Material icon and color used to
 * render it.
 */
package com.vallania.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The colors are taken from the Lumina palette's blue, violet and green.
 */
enum class EntityType(val label: String, val icon: ImageVector, val color: Color) {
  LEAD("Lead", Icons.AutoMirrored.Filled.TrendingUp, Lumina.blue),
  CONTACT("Contact", Icons.Default.Person, Lumina.violet),
  COMPANY("Company", Icons.Default.Business, Lumina.green)
}
