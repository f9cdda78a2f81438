/*
 * Events for MainPresenter: each replaces one MainState field, and ConsumeNavigation clears the
 * pending navigation target.
 */
package com.vallania.admin

sealed interface MainEvent {
    data class SetSplashVisible(val visible: Boolean) : MainEvent
    data class SetAuthenticated(val authenticated: Boolean) : MainEvent
    data class SetLocked(val locked: Boolean) : MainEvent
    data class SetPendingNavigation(val target: NavigationTarget?) : MainEvent
    data object ConsumeNavigation : MainEvent
}
