/*
 * Wraps an upstream flow so that collectors receive only PhoneHubEvent.Voicemail values and drop
 * everything else.
 */
package com.vallania.admin.feature.phone.impl.tabs.voicemail

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Upstream flow narrowed to voicemail events.
public class VoicemailEvents(
    private val upstream: Flow<Any?>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect call collects the upstream again through a fresh filter.
        upstream.collect(VoicemailEventCollector(collector))
    }
}
