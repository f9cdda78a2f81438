/*
 * Exposes the refresh subset of the phone-hub stream: each collect call wraps the given collector
 * in a RefreshFilterCollector and collects the upstream through it.
 */
package com.vallania.admin.feature.phone.impl.tabs.calllog

import com.vallania.admin.feature.phone.impl.PhoneHubEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold flow of just the [PhoneHubEvent.Refresh] signals.
 */
class CallLogRefreshEvents(private val upstream: Flow<PhoneHubEvent>) : Flow<PhoneHubEvent.Refresh> {
    override suspend fun collect(collector: FlowCollector<PhoneHubEvent.Refresh>) {
        // Each call collects upstream anew, and this class holds no buffer or shared state between
        // collections.
        upstream.collect(RefreshFilterCollector(collector))
    }
}
