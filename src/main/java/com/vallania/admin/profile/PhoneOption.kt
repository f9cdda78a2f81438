package com.vallania.admin.profile

/**
 * A Twilio number the user can pick as their line: [phone] normalized, [formatted] for display and
 * [label] naming the number or who it is assigned to.
 */
data class PhoneOption(
    val phone: String,
    val formatted: String,
    val label: String,
)
