/*
 * Sends a single update event whose lambda returns the settings it receives, copied with darkMode
 * set to the fixed value.
 */
package com.vallania.admin

import com.vallania.admin.settings.SettingsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class SettingsSetDarkMode(
    private val events: MutableSharedFlow<SettingsEvent>,
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(SettingsEvent.Update { it.copy(darkMode = value) })
    }
}
