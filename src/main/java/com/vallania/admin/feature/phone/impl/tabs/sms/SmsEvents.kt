package com.vallania.admin.feature.phone.impl.tabs.sms

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// A flow that keeps only the PhoneHubEvent.Sms events of its upstream.
class SmsEvents(
    private val upstream: Flow<Any?>,
) : Flow<Any?> {
    /**
     * Cold: every collect starts a separate upstream collection, and nothing is shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect wraps the given collector in a new filter, so every collector gets only Sms
        // events from upstream.
        upstream.collect(SendEventFilterCollector(collector))
    }
}
