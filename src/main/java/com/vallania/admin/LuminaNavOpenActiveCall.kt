/*
 * Opens the active-call screen when a call is active or incoming and that screen is not already
 * shown.
 */
package com.vallania.admin

import androidx.compose.runtime.State
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class LuminaNavOpenActiveCall(
    val currentDestination: NavDestination?,
    val navController: NavHostController,
    val callSessionState: State<CallSessionState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val active = callSessionState.value.stage == CallWorkspaceStage.Active || callSessionState.value.stage == CallWorkspaceStage.Incoming
        val isActiveCall = currentDestination?.hasRoute(ActiveCall::class) == true
        // For example, stage Incoming with a call sid while on another screen navigates, but a
        // null sid does nothing.
        if (active && callSessionState.value.activeCallSid != null && !isActiveCall) {
            // launchSingleTop avoids stacking a second ActiveCall entry when one is already on
            // top.
            navController.navigate(ActiveCall) { launchSingleTop = true }
        }
    }
}
