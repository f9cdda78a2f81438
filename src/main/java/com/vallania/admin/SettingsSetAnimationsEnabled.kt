/*
 * Emits an Update event into the shared flow, and its function returns a copy of the received
 * settings with only animationsEnabled set to value.
 */
package com.vallania.admin

import com.vallania.admin.settings.SettingsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class SettingsSetAnimationsEnabled(
    private val events: MutableSharedFlow<SettingsEvent>,
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(SettingsEvent.Update { it.copy(animationsEnabled = value) })
    }
}
