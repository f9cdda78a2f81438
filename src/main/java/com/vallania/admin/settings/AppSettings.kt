/*
 * Holds the app's user preferences as one immutable value with defaults for notification toggles,
 * appearance, phone behaviour and the incoming-call ringtone.
 */
package com.vallania.admin.settings

/**
 * Every field has a default, so AppSettings() gives a full configuration; as a data class,
 * copy(...) changes chosen fields and equality compares all of them.
 */
data class AppSettings(
    val pushMaster: Boolean = true,
    val notifIncoming: Boolean = true,
    val notifMissed: Boolean = true,
    val notifVoicemail: Boolean = true,
    val notifSms: Boolean = true,
    val notifPulse: Boolean = true,

    val accentColor: String = "#3B82F6",
    val compactMode: Boolean = false,
    val reduceAnimations: Boolean = false,

    val defaultPhoneTab: String = "Dialer",
    val autoAnswer: Boolean = false,
    val vibrateOnRing: Boolean = true,

    val incomingCallRingtoneSource: String = "system",
    val incomingCallRingtoneValue: String = "",
    val incomingCallRingtoneLabel: String = "System Default"
)
