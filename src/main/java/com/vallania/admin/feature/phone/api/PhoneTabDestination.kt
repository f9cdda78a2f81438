package com.vallania.admin.feature.phone.api

/**
 * The tabs of the phone hub. [wireValue] names a tab in intents and route strings
 * ("phone?tab=sms"); [displayName] is its label in the tab bar.
 */
enum class PhoneTabDestination(val displayName: String, val wireValue: String) {
    /**
     * Wire values are lowercase. The display name differs from the constant's own name for Sms
     * ("SMS") and Ai ("AI").
     */
    Dialer("Dialer", "dialer"),
    Calls("Calls", "calls"),
    Voicemail("Voicemail", "voicemail"),
    Sms("SMS", "sms"),
    Ai("AI", "ai"),
    Live("Live", "live");

    /**
     * Matching ignores case, so "SMS" and "sms" both give Sms. Callers have to handle null
     * themselves, because no default tab is chosen here.
     */
    companion object {
        /** The tab whose wire value is [value], ignoring case; null for null or an unknown value. */
        fun fromWireValue(value: String?): PhoneTabDestination? =
            entries.firstOrNull { it.wireValue.equals(value, ignoreCase = true) }
    }
}
