/*
 * One serializable text message with its sender, recipient, body, direction, delivery status, and
 * send time stored as a plain string.
 */
package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

@Serializable
data class SmsMessage(
    val sid: String,
    val from: String,
    val to: String,
    val body: String,
    val direction: CallDirection,
    val status: SmsStatus,
    val sentAtIso: String,
)
