/*
 * Immutable snapshot of the signed-in account; the all-default instance stands for an empty
 * session.
 */
package com.vallania.admin

/**
 * Account fields of the signed-in user.
 */
data class SessionState(
    val email: String? = null,
    val userId: Int? = null,
    val role: String = "employee",
    val assignedPhone: String? = null,
    val presence: String? = null,
    val isRefreshingAuth: Boolean = false
) {
    /**
     * Compares case-insensitively, so "Admin" and "ADMIN" also grant admin.
     */
    val isAdmin: Boolean get() = role.equals("admin", ignoreCase = true)
}
