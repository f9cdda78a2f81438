/*
 * Sends one update event whose lambda copies whatever settings it receives, with surveyViewEnabled
 * set to the constructor's value and other fields unchanged.
 */
package com.vallania.admin

import com.vallania.admin.settings.SettingsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class SettingsSetSurveyViewEnabled(
    private val events: MutableSharedFlow<SettingsEvent>,
    private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(SettingsEvent.Update { it.copy(surveyViewEnabled = value) })
    }
}
