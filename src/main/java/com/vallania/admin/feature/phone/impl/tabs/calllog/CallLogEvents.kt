package com.vallania.admin.feature.phone.impl.tabs.calllog

import com.vallania.admin.feature.phone.impl.PhoneHubEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A cold flow of just the [PhoneHubEvent.CallLog] events from the upstream event stream. */
class CallLogEvents(private val upstream: Flow<PhoneHubEvent>) : Flow<PhoneHubEvent.CallLog> {
    /**
     * A failure in the upstream or in the downstream collector ends this collect with that same
     * exception.
     */
    override suspend fun collect(collector: FlowCollector<PhoneHubEvent.CallLog>) {
        // Nothing runs until collect is called; each collector starts its own upstream collection
        // and ends when the upstream completes or fails.
        upstream.collect(CallLogFilterCollector(collector))
    }
}
