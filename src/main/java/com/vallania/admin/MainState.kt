/*
 * Screen flags: splash shown, signed out, unlocked and no pending navigation by default.
 */
package com.vallania.admin

data class MainState(
    val showSplash: Boolean = true,
    val isAuthenticated: Boolean = false,
    val isAppLocked: Boolean = false,
    val pendingNavigateTo: NavigationTarget? = null
)
