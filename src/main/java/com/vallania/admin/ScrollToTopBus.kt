package com.vallania.admin

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Process-wide event bus for "scroll the current list to its top" requests.
 *
 * The publisher emits the label of the tapped tab. No replay, so late
 * subscribers only see events emitted after they subscribed; the one-element
 * buffer lets [emit] succeed without suspending while a subscriber is busy.
 */
object ScrollToTopBus {
    /**
     * With no replay and one extra buffer slot, a second emit while the slot is still full is
     * dropped, because tryEmit returns false instead of suspending.
     */
    private val _events = MutableSharedFlow<String>(
        extraBufferCapacity = 1,
    )
    /**
     * This is the read-only view of the bus, so only emit() can publish events.
     */
    val events: SharedFlow<String> = _events

    fun emit(tabLabel: String) {
        // tryEmit never suspends — safe to call from any composable click
        // handler without crossing into a coroutine scope.
        _events.tryEmit(tabLabel)
    }
}
