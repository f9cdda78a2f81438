/*
 * Immutable feed entry pairing display text, timestamp, icon and dot color with a navTarget string
 * and a FeedItemType.
 */
package com.vallania.admin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class FeedItem(
    val id: String,
    val type: FeedItemType,
    val title: String,
    val subtitle: String,
    val timestamp: Long,
    val icon: ImageVector,
    val dotColor: Color,
    val navTarget: String
)
