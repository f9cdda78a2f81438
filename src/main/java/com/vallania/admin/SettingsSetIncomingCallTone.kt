/*
 * When invoked, it emits a single settings update that applies a chosen incoming call tone option
 * to the settings state.
 */
package com.vallania.admin

import com.vallania.admin.settings.SettingsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class SettingsSetIncomingCallTone(
    private val events: MutableSharedFlow<SettingsEvent>,
    private val option: IncomingCallToneOption,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(
            SettingsEvent.Update {
                // Source, value and label are copied from the option in one update, so the three
                // fields change together.
                it.copy(
                    incomingCallSource = option.source,
                    incomingCallValue = option.value,
                    incomingCallLabel = option.label,
                )
            },
        )
    }
}
