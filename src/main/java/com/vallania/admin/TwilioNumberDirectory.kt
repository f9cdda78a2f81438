/*
 * Tracks the assigned phone number and the owned numbers, and picks a primary number from them.
 * normalizeTwilioPhone puts every number into one form so that assigned and owned values compare
 * equal, and resolvePrimaryNumber chooses between them. TwilioNumberDirectory holds the result in
 * a StateFlow. refresh fetches owned numbers from the phone-numbers endpoint, bindAssignedNumber
 * and syncDirectory set values directly, and clear resets the state. Each write recomputes the
 * primary number from the values it stores.
 */
package com.vallania.admin

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private const val TWILIO_NUMBER_TAG = "Lumina/TwilioNumbers"

/**
 * Normalizes a phone number to a "+"-prefixed form where possible;
 * returns null when the input contains no digits.
 */
internal fun normalizeTwilioPhone(raw: String?): String? {
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isBlank()) return null
    // Drops every non-digit, so spaces, dashes and parentheses vanish. For example, "(555)
    // 123-4567" becomes "5551234567".
    val digits = trimmed.filter(Char::isDigit)
    if (digits.isBlank()) return null
    return when {
        // An explicit plus keeps the caller's country code. For example, "+44 20 7946" becomes
        // "+44207946".
        trimmed.startsWith("+") -> "+$digits"
        // A bare 10-digit number gets the "+1" prefix: "5551234567" becomes "+15551234567".
        digits.length == 10 -> "+1$digits"
        digits.length == 11 && digits.startsWith("1") -> "+$digits"
        // Reached by 11 digits not starting with 1, or 12 or more digits. Anything shorter than 10
        // digits falls to else and returns with no plus.
        digits.length > 10 -> "+$digits"
        else -> digits
    }
}

/**
 * Prefers the assigned number when it is owned, otherwise the single owned number,
 * otherwise the assigned number, falling back to the first owned one.
 */
private fun resolvePrimaryNumber(assignedNumber: String?, ownedNumbers: List<String>): String? =
    when {
        // Only an owned assigned number wins outright. An unowned one loses to a sole owned
        // number.
        assignedNumber != null && ownedNumbers.contains(assignedNumber) -> assignedNumber
        ownedNumbers.size == 1 -> ownedNumbers.first()
        assignedNumber != null -> assignedNumber
        else -> ownedNumbers.firstOrNull()
    }

internal class TwilioNumberDirectory {
    private val _state = MutableStateFlow(TwilioNumberDirectoryState())

    val state: StateFlow<TwilioNumberDirectoryState> = _state.asStateFlow()

    suspend fun refresh(force: Boolean = false) {
        // A refresh already in flight is not started again unless force is set.
        if (_state.value.isRefreshing && !force) return

        // The assigned number comes from the session before the fetch, so the loading state
        // already shows it.
        val assignedNumber = normalizeTwilioPhone(SessionStore.state.value.assignedPhone)
        // Keeps the previous owned list while loading and clears any earlier error.
        _state.update { current ->
            current.copy(
                assignedNumber = assignedNumber,
                primaryNumber = resolvePrimaryNumber(assignedNumber, current.ownedNumbers),
                isRefreshing = true,
                error = null
            )
        }

        runCatching {
            val json = ApiClient.get("/api/twilio/phone-numbers")
            val numbers = json.optJSONArray("numbers")
            // Entries without a digit-bearing phoneNumber are skipped. distinct then removes
            // numbers that differed only in formatting.
            buildList {
                if (numbers != null) {
                    for (index in 0 until numbers.length()) {
                        val item = numbers.getJSONObject(index)
                        normalizeTwilioPhone(item.optString("phoneNumber"))?.let(::add)
                    }
                }
            }.distinct()
        }.onSuccess { ownedNumbers ->
            _state.value = TwilioNumberDirectoryState(
                assignedNumber = assignedNumber,
                ownedNumbers = ownedNumbers,
                primaryNumber = resolvePrimaryNumber(assignedNumber, ownedNumbers),
                isRefreshing = false,
                error = null
            )
        }.onFailure { error ->
            Log.w(TWILIO_NUMBER_TAG, "Failed to refresh Twilio numbers", error)
            // On failure the last known owned list stays, and only the error message is recorded.
            _state.update { current ->
                current.copy(
                    assignedNumber = assignedNumber,
                    primaryNumber = resolvePrimaryNumber(assignedNumber, current.ownedNumbers),
                    isRefreshing = false,
                    error = error.message
                )
            }
        }
    }

    /**
     * Changes only the assigned and primary numbers. The owned list is left as it was.
     */
    fun bindAssignedNumber(phone: String?) {
        val assignedNumber = normalizeTwilioPhone(phone)
        _state.update { current ->
            current.copy(
                assignedNumber = assignedNumber,
                primaryNumber = resolvePrimaryNumber(assignedNumber, current.ownedNumbers)
            )
        }
    }

    /**
     * Replaces the whole state with caller-supplied numbers, normalized and deduplicated, without
     * any network call.
     */
    fun syncDirectory(assignedNumber: String?, ownedNumbers: List<String>) {
        val normalizedAssigned = normalizeTwilioPhone(assignedNumber)
        val normalizedOwned = ownedNumbers
            .mapNotNull(::normalizeTwilioPhone)
            .distinct()
        _state.value = TwilioNumberDirectoryState(
            assignedNumber = normalizedAssigned,
            ownedNumbers = normalizedOwned,
            primaryNumber = resolvePrimaryNumber(normalizedAssigned, normalizedOwned),
            isRefreshing = false,
            error = null
        )
    }

    /**
     * Back to defaults: no numbers, not refreshing, no error.
     */
    fun clear() {
        _state.value = TwilioNumberDirectoryState()
    }
}
