/*
 * Directory snapshot. isOwned normalizes the given number and returns true when it matches the
 * primary, the assigned or any owned number, and false when it has no digits.
 */
package com.vallania.admin

internal data class TwilioNumberDirectoryState(
    val assignedNumber: String? = null,
    val ownedNumbers: List<String> = emptyList(),
    val primaryNumber: String? = null,
    val isRefreshing: Boolean = false,
    val error: String? = null
) {
    fun isOwned(number: String?): Boolean =
        normalizeTwilioPhone(number)?.let {
            it == primaryNumber || it == assignedNumber || ownedNumbers.contains(it)
        } ?: false
}
