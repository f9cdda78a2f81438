/*
 * Holds one voicemail record for serialization: caller, duration, ISO timestamp string and media
 * link.
 */
package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing transcript becomes null and a missing played flag becomes false.
 */
@Serializable
data class Voicemail(
    val sid: String,
    val callSid: String?,
    val fromPhone: String,
    val durationSeconds: Int,
    val createdAtIso: String,
    val mediaUrl: String,
    val transcript: String? = null,
    val played: Boolean = false,
)
