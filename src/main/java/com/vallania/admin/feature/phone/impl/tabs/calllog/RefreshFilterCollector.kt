/*
 * Serves as the filtering stage used by CallLogRefreshEvents, forwarding refresh signals and
 * silently dropping every other event.
 */
package com.vallania.admin.feature.phone.impl.tabs.calllog

import com.vallania.admin.feature.phone.impl.PhoneHubEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Projects the event stream down to refresh signals.
 */
class RefreshFilterCollector(
    private val downstream: FlowCollector<PhoneHubEvent.Refresh>,
) : FlowCollector<PhoneHubEvent> {
    override suspend fun emit(value: PhoneHubEvent) {
        // Forwarding happens inline, so downstream receives refresh signals in upstream order.
        if (value is PhoneHubEvent.Refresh) downstream.emit(value)
    }
}
