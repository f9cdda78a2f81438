package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.SmsThread

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the SMS thread for [phone]; every upstream emission is passed
 * through a collector bound to that phone number.
 */
class SmsThreadFlow(
    private val upstream: Flow<Async<SmsThread>>,
    private val phone: String,
) : Flow<Async<SmsThread>> {
    override suspend fun collect(collector: FlowCollector<Async<SmsThread>>) {
        // Each collection wraps the given collector in a new SmsThreadCollector, so nothing is
        // shared between collectors of this flow.
        upstream.collect(com.vallania.admin.core.data.phone.SmsThreadFlow.SmsThreadCollector(collector, phone))
    }

    /** Forwards each upstream emission for [phone] to [downstream]. */
    private class SmsThreadCollector(
        private val downstream: FlowCollector<Async<SmsThread>>,
        private val phone: String,
    ) : FlowCollector<Async<SmsThread>> {
        override suspend fun emit(value: Async<SmsThread>) {
            // Values pass through unchanged and in upstream order; phone is held but not read
            // here.
            downstream.emit(value)
        }
    }
}
