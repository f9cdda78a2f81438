/*
 * Wraps a single event emission as a suspending action that a caller runs by invoking it with a
 * coroutine scope.
 */
package com.vallania.admin

import com.vallania.admin.pulse.PulseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

// Clears the channel selection.
internal class PulseClearChannel(
    private val events: MutableSharedFlow<PulseEvent>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null channel in SelectChannel stands for no selection.
        events.emit(PulseEvent.SelectChannel(null))
    }
}
