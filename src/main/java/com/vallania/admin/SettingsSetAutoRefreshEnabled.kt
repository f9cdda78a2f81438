/*
 * Emits an Update event whose function copies the received settings and replaces only
 * autoRefreshEnabled with the Boolean fixed at construction.
 */
package com.vallania.admin

import com.vallania.admin.settings.SettingsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class SettingsSetAutoRefreshEnabled(
    private val events: MutableSharedFlow<SettingsEvent>,
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(SettingsEvent.Update { it.copy(autoRefreshEnabled = value) })
    }
}
