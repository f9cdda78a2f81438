package com.vallania.admin.feature.phone.impl.tabs.voicemail

import com.vallania.admin.feature.phone.impl.PhoneHubEvent

import kotlinx.coroutines.flow.FlowCollector

// Passes only refresh events on to the downstream collector.
public class RefreshEventCollector(
    private val collector: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    /**
     * Any value that is not a refresh event, null included, is dropped silently and never reaches
     * downstream.
     */
    override suspend fun emit(value: Any?) {
        if (value is PhoneHubEvent.Refresh) {
            collector.emit(value)
        }
    }
}
