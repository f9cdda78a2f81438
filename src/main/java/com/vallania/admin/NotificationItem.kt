package com.vallania.admin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Represents a single notification item. */
data class NotificationItem(
    val id: String,
    val type: NotificationType,
    val title: String,
    val subtitle: String,
    val timestamp: Long,
    val icon: ImageVector,
    val iconColor: Color,
    val navTarget: String,
    val isRead: Boolean = false
)
