/*
 * Composable presenter that turns a flow of dashboard events into a DashboardState; state is
 * remembered across recompositions and returned on each call.
 */
package com.vallania.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.Flow

@Composable
fun DashboardPresenter(events: Flow<DashboardEvent>): DashboardState {
    var state by remember { mutableStateOf(DashboardState()) }

    // Runs once on first composition
    LaunchedEffect(Unit) {
    }

    // Collect events
    LaunchedEffect(events) {
        // collect suspends for the flow's whole life; passing a new events instance cancels and
        // restarts this collection.
        events.collect { event ->
            when (event) {
                is DashboardEvent.Refresh -> {
                    // No-op
                }
            }
        }
    }

    return state
}
