/*
 * Emits a single Reset event into the shared settings event flow whenever an instance is invoked
 * as a suspend function of a coroutine scope.
 */
package com.vallania.admin

import com.vallania.admin.settings.SettingsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class SettingsReset(
    private val events: MutableSharedFlow<SettingsEvent>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(SettingsEvent.Reset)
    }
}
