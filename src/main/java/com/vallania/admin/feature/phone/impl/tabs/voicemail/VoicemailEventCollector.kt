package com.vallania.admin.feature.phone.impl.tabs.voicemail

import com.vallania.admin.feature.phone.impl.PhoneHubEvent

import kotlinx.coroutines.flow.FlowCollector

// Passes only voicemail events on to the downstream collector.
public class VoicemailEventCollector(
    private val collector: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    /**
     * Anything not a voicemail event, null included, is dropped silently, so the downstream
     * collector sees only voicemail events.
     */
    override suspend fun emit(value: Any?) {
        if (value is PhoneHubEvent.Voicemail) {
            collector.emit(value)
        }
    }
}
