package com.vallania.admin.feature.phone.impl.tabs.calllog

import androidx.compose.runtime.MutableState

import com.vallania.admin.feature.phone.api.PhoneTabDestination
import com.vallania.admin.feature.phone.impl.PhoneHubEvent

import kotlinx.coroutines.flow.FlowCollector

/** Bumps the refresh tick whenever a refresh is requested for the Calls tab. */
internal class CallLogRefreshCollector(private val refreshTickDelegate: MutableState<Int>) : FlowCollector<PhoneHubEvent.Refresh> {
    /**
     * Only the tab field is read. A Calls refresh always adds exactly one, for example tick 5
     * becomes 6, whatever else the event holds.
     */
    override suspend fun emit(value: PhoneHubEvent.Refresh) {
        // Refreshes aimed at other tabs are ignored, leaving the tick unchanged.
        if (value.tab == PhoneTabDestination.Calls) {
            // Read and write are separate, so concurrent emits could lose a bump; Compose
            // observers only see a new value, so each bump triggers reloading.
            refreshTickDelegate.value = refreshTickDelegate.value + 1
        }
    }
}
