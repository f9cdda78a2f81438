/*
 * Emits an Update event that copies the received settings, replacing only tab with the string
 * given at construction, while the other fields stay unchanged.
 */
package com.vallania.admin

import com.vallania.admin.settings.SettingsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class SettingsSetTab(
    private val events: MutableSharedFlow<SettingsEvent>,
    private val tab: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(SettingsEvent.Update { it.copy(tab = tab) })
    }
}
