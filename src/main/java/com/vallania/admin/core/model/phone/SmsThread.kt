package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

/**
 * SMS messaging: the domain model of a conversation with one phone number.
 */
@Serializable
data class SmsThread(
    val phone: String,
    val displayName: String?,
    val messages: List<SmsMessage>,
    val unreadCount: Int = 0,
) {
    /**
     * Null when messages is empty; having no backing field, it is never serialized.
     */
    val lastMessage: SmsMessage? get() = messages.lastOrNull()
}
