package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

/**
 * Mensajería SMS — modelo de dominio para una conversación con un número de teléfono.
 */
@Serializable
data class SmsThread(
    val phone: String,
    val displayName: String?,
    val messages: List<SmsMessage>,
    val unreadCount: Int = 0,
) {
    val lastMessage: SmsMessage? get() = messages.lastOrNull()
}
