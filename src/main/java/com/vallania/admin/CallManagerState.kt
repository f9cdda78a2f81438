/*
 * Holds one immutable snapshot of a call's state: the call object, caller name, start time, and
 * audio and hold toggles.
 */
package com.vallania.admin

import com.twilio.voice.Call

/**
 * Every field has a default, so calling the constructor with no arguments gives a null call, a
 * zero start time and every toggle off.
 */
data class CallManagerState(
    val activeCall: Call? = null,
    val displayName: String? = null,
    val callStartTimeMillis: Long = 0L,
    val isMuted: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val isOnHold: Boolean = false,
    val isBluetoothActive: Boolean = false
)
