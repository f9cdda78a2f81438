package com.vallania.admin

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder of the current call workspace ([CallSessionState]) that the call screens
 * observe, and of the name of whoever answered a ringing call elsewhere.
 */
object CallSessionStore {
    private val _state = MutableStateFlow(CallSessionState())
    val state: StateFlow<CallSessionState> = _state.asStateFlow()

    private val _answeredElsewhere = MutableStateFlow<String?>(null)
    val answeredElsewhere: StateFlow<String?> = _answeredElsewhere.asStateFlow()

    fun clearAnsweredElsewhere() {
        _answeredElsewhere.value = null
    }
}
