package com.vallania.admin

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * Moves the operator to the review route when the call session is in Review stage
 * and has a review draft.
 *
 * `hasRoute<PostCallReview>()` is the type-safe route check used to avoid
 * navigating again while the current destination is already the review route.
 */
internal class LuminaNavOpenPostCallReview(
    private val currentDestination: NavDestination?,
    private val navController: NavHostController,
    private val callSessionState: State<CallSessionState>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * currentDestination is the value captured at construction; only the session is read fresh.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The delegate reads the state at this point, so each invocation sees the latest session
        // rather than a snapshot taken at construction.
        val session by callSessionState
        // Both conditions must hold, so a Review stage without a draft leaves the operator where
        // they are.
        if (session.stage == CallWorkspaceStage.Review && session.reviewDraft != null) {
            // A null destination counts as not on the review route, so navigation still happens
            // before the graph reports a destination.
            val currentRoute = currentDestination?.hasRoute<PostCallReview>() == true
            if (!currentRoute) {
                // Drops the active-call destination and avoids a duplicate review on top.
                navController.navigate(PostCallReview) {
                    // Removing ActiveCall from the back stack keeps Back from returning the
                    // operator to a call that has ended.
                    popUpTo(ActiveCall) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    }
}
