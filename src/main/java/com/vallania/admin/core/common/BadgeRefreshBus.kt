package com.vallania.admin.core.common

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** App-wide signal telling badge counters to refresh. */
object BadgeRefreshBus {
    private val _ticks = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val ticks: SharedFlow<Unit> = _ticks

    /**
     * tryEmit drops the ping when the four-slot buffer is full, and never suspends the caller.
     */
    fun ping() {
        _ticks.tryEmit(Unit)
    }
}
