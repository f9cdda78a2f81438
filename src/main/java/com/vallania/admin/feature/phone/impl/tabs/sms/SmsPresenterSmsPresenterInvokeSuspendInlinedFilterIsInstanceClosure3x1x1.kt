package com.vallania.admin.feature.phone.impl.tabs.sms

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Поток, оставляющий из исходного только события PhoneHubEvent.Refresh.
class SmsPresenterSmsPresenterInvokeSuspendInlinedFilterIsInstanceClosure3x1x1(
    private val upstream: Flow<Any?>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect wraps the given collector in a new filter, so every collector gets only
        // Refresh events from upstream.
        upstream.collect(RefreshEventFilterCollector(collector))
    }
}
