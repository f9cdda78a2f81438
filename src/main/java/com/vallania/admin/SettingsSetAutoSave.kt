/*
 * Emits one update event whose lambda returns a copy of the settings it is given, with autoSave
 * set to the stored value.
 */
package com.vallania.admin

import com.vallania.admin.settings.SettingsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class SettingsSetAutoSave(
    private val events: MutableSharedFlow<SettingsEvent>,
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(SettingsEvent.Update { it.copy(autoSave = value) })
    }
}
