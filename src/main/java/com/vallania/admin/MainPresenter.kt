/*
 * Folds MainEvent values into one remembered MainState. Each event is applied as a one-field copy
 * in arrival order, so a later event overwrites an earlier one on the same field.
 */
package com.vallania.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.Flow

@Composable
fun MainPresenter(
    events: Flow<MainEvent>
): MainState {
    val state = remember { mutableStateOf(MainState()) }

    // Keyed on events, so a new flow cancels the old collector and starts a new one while the
    // remembered state is kept.
    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                is MainEvent.SetSplashVisible -> state.value = state.value.copy(showSplash = event.visible)
                is MainEvent.SetAuthenticated -> state.value = state.value.copy(isAuthenticated = event.authenticated)
                is MainEvent.SetLocked -> state.value = state.value.copy(isAppLocked = event.locked)
                is MainEvent.SetPendingNavigation -> state.value = state.value.copy(pendingNavigateTo = event.target)
                is MainEvent.ConsumeNavigation -> state.value = state.value.copy(pendingNavigateTo = null)
            }
        }
    }

    // Reading state.value here makes the caller recompose after each change.
    return state.value
}
