package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

/**
 * One call of the account's call log; [counterpartyPhone] is the other party (the caller of an
 * inbound call, the callee otherwise).
 */
@Serializable
data class CallLogEntry(
    val sid: String,
    val from: String,
    val to: String,
    val direction: CallDirection,
    val status: CallStatus,
    val durationSeconds: Int,
    val createdAtIso: String,
    val counterpartyPhone: String,
) {
    /** Missed as the rest of the app counts it: no answer, busy or cancelled. */
    val isMissed: Boolean
        get() = status == CallStatus.NoAnswer || status == CallStatus.Busy || status == CallStatus.Canceled
}
