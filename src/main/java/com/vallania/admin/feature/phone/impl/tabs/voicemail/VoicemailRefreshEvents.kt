/*
 * Wraps an upstream flow so that collectors receive only PhoneHubEvent.Refresh values, whatever
 * tab they target.
 */
package com.vallania.admin.feature.phone.impl.tabs.voicemail

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Upstream flow narrowed to refresh events.
public class VoicemailRefreshEvents(
    private val upstream: Flow<Any?>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect call collects the upstream again through a fresh filter.
        upstream.collect(RefreshEventCollector(collector))
    }
}
