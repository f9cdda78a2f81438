/*
 * SmsEvents uses it to narrow an upstream flow.
 */
package com.vallania.admin.feature.phone.impl.tabs.sms

import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import kotlinx.coroutines.flow.FlowCollector

// Passes on only PhoneHubEvent.Sms events.
class SendEventFilterCollector(
    private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Null and Refresh values fail the check, so they never reach downstream.
        if (value is PhoneHubEvent.Sms) downstream.emit(value)
    }
}
