/*
 * Emits an Update event whose function copies the settings it receives, replacing only accentColor
 * with the hex string held from construction.
 */
package com.vallania.admin

import com.vallania.admin.settings.SettingsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class SettingsSetAccentColor(
    private val events: MutableSharedFlow<SettingsEvent>,
    private val hex: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(SettingsEvent.Update { it.copy(accentColor = hex) })
    }
}
