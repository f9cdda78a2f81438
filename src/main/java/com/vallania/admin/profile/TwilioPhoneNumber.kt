package com.vallania.admin.profile

import kotlinx.serialization.Serializable

/**
 * A single Twilio phone number.
 */
@Serializable
data class TwilioPhoneNumber(
    val phoneNumber: String,
    val friendlyName: String? = null,
    val formatted: String? = null,
)
