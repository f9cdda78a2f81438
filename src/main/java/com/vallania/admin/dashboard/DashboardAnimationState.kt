/*
 * Immutable dashboard animation values; data class copy() produces changed states, since both
 * fields are read-only.
 */
package com.vallania.admin.dashboard

data class DashboardAnimationState(
    val isEntering: Boolean = false,
    val staggerStep: Int    = -1
)
