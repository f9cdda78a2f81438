/*
 * Serves as the filtering stage inside CallLogEvents: every upstream event reaches emit, and only
 * call-log events continue downstream.
 */
package com.vallania.admin.feature.phone.impl.tabs.calllog

import com.vallania.admin.feature.phone.impl.PhoneHubEvent

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only the [PhoneHubEvent.CallLog] events to the downstream collector. */
class CallLogFilterCollector(
    private val downstream: FlowCollector<PhoneHubEvent.CallLog>,
) : FlowCollector<PhoneHubEvent> {
    override suspend fun emit(value: PhoneHubEvent) {
        // Other events return at once, and the smart cast lets the forwarded value go out typed as
        // CallLog.
        if (value is PhoneHubEvent.CallLog) downstream.emit(value)
    }
}
