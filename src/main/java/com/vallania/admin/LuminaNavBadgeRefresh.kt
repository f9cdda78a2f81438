/*
 * Acts as a flow collector that calls refreshBadges on both badge counters each time a Unit signal
 * arrives.
 */
package com.vallania.admin

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class LuminaNavBadgeRefresh(
    val pulseUnreadCount: MutableIntState,
    val missedCallCount: MutableIntState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        refreshBadges(pulseUnreadCount, missedCallCount)
    }
}
