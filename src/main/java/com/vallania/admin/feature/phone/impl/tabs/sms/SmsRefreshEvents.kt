package com.vallania.admin.feature.phone.impl.tabs.sms

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// A flow that keeps only the PhoneHubEvent.Refresh events of its upstream.
class SmsRefreshEvents(
    private val upstream: Flow<Any?>,
) : Flow<Any?> {
    /**
     * No tab is checked here, so Refresh events for every tab pass through.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect wraps the given collector in a new filter, so every collector gets only
        // Refresh events from upstream.
        upstream.collect(RefreshEventFilterCollector(collector))
    }
}
