package com.vallania.admin

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide holder of the current call workspace ([CallSessionState]) that the call screens
 * observe, and of the name of whoever answered a ringing call elsewhere. [CallManager] writes the
 * call's changes.
 */
object CallSessionStore {
    private val _state = MutableStateFlow(CallSessionState())
    val state: StateFlow<CallSessionState> = _state.asStateFlow()

    private val _answeredElsewhere = MutableStateFlow<String?>(null)
    val answeredElsewhere: StateFlow<String?> = _answeredElsewhere.asStateFlow()

    /** An invite rings: a fresh incoming workspace for its sid and number. */
    fun ringing(callSid: String?, number: String) {
        // The whole state is replaced, so the sids, mute state and caller resolution of any
        // earlier call are dropped.
        _state.value = CallSessionState(
            stage = CallWorkspaceStage.Incoming,
            direction = CallDirection.Incoming,
            phase = CallConnectionPhase.Ringing,
            incomingCallSid = callSid,
            activeNumber = number
        )
    }

    /**
     * update retries on contention, so setters racing from different threads don't overwrite each
     * other's fields.
     */
    fun setPhase(phase: CallConnectionPhase) = _state.update { it.copy(phase = phase) }

    fun setCallerResolution(resolution: CallerResolution) = _state.update { it.copy(callerResolution = resolution) }

    fun setMuted(muted: Boolean) = _state.update { it.copy(isMuted = muted) }

    /**
     * Direction, number, mute state and caller resolution are kept from ringing; only stage,
     * phase, sid, name and start time change.
     */
    fun connected(callSid: String?, displayName: String, startTimeMillis: Long) = _state.update {
        it.copy(
            stage = CallWorkspaceStage.Active,
            phase = CallConnectionPhase.Connected,
            activeCallSid = callSid,
            activeDisplayName = displayName,
            callStartTimeMillis = startTimeMillis
        )
    }

    /** The invite or call ended: back to the idle workspace. */
    fun clear() {
        _state.value = CallSessionState()
    }

    fun clearAnsweredElsewhere() {
        _answeredElsewhere.value = null
    }
}
