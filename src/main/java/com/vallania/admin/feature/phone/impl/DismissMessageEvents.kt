/*
 * Filters an untyped event stream down to dismiss events and forwards each in upstream order;
 * other values, including null, are dropped.
 */
package com.vallania.admin.feature.phone.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DismissMessageEvents(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect { value ->
            if (value is PhoneHubEvent.DismissMessage) collector.emit(value)
        }
    }
}
