package com.vallania.admin

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the state of the signed-in account.
 */
object SessionStore {
    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state.asStateFlow()

    /** Binds the account; a blank role falls back to "employee" and a blank presence becomes null. */
    fun bind(
        email: String,
        userId: Int,
        role: String?,
        assignedPhone: String?,
        presence: String?
    ) {
        // Replaces the whole state, so a refresh in progress is ended and no field from the
        // previous account survives.
        _state.value = SessionState(
            email = email,
            userId = userId,
            role = role?.takeIf { it.isNotBlank() } ?: "employee",
            assignedPhone = normalizeTwilioPhone(assignedPhone),
            presence = presence?.takeIf { it.isNotBlank() },
            isRefreshingAuth = false
        )
    }

    fun setRefreshing(refreshing: Boolean) {
        // Uses update so a concurrent phone change is not lost by a read-then-write race.
        _state.update { it.copy(isRefreshingAuth = refreshing) }
    }

    fun setAssignedPhone(phone: String?) {
        // Stored normalized, the same as in bind, so both paths give the same form.
        _state.update { it.copy(assignedPhone = normalizeTwilioPhone(phone)) }
    }

    /** Resets to an empty session. */
    fun clear() {
        // Empty session: no email or user, role "employee", not refreshing.
        _state.value = SessionState()
    }
}
