package com.vallania.admin.feature.phone.impl.tabs.transcripts

import com.vallania.admin.feature.phone.impl.PhoneHubEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Downstream [FlowCollector] that forwards only [PhoneHubEvent.Refresh] values
 * to the wrapped collector and drops everything else.
 */
class RefreshEventCollector<T>(
    private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    /**
     * The type parameter T is never used; values pass through as Any? and only the type check
     * below decides what goes downstream.
     */
    override suspend fun emit(value: Any?) {
        // Non-refresh values and null are dropped without suspending, so upstream keeps running
        // and nothing reaches the wrapped collector for them.
        if (value is PhoneHubEvent.Refresh) downstream.emit(value)
    }
}
