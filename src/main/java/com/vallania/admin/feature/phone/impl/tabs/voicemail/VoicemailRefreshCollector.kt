/*
 * Turns refresh events aimed at the voicemail tab into increments of a shared Compose counter, so
 * code that reads that state can react to each refresh.
 */
package com.vallania.admin.feature.phone.impl.tabs.voicemail

import androidx.compose.runtime.MutableState

import com.vallania.admin.feature.phone.api.PhoneTabDestination
import com.vallania.admin.feature.phone.impl.PhoneHubEvent

import kotlinx.coroutines.flow.FlowCollector

// Bumps the refresh tick when a refresh targets the voicemail tab.
internal class VoicemailRefreshCollector(
    private val refreshTick: MutableState<Int>,
) : FlowCollector<PhoneHubEvent.Refresh> {
    override suspend fun emit(value: PhoneHubEvent.Refresh) {
        // Refreshes for other tabs are ignored, and each match adds one, so 3 becomes 4.
        if (value.tab == PhoneTabDestination.Voicemail) refreshTick.value++
    }
}
