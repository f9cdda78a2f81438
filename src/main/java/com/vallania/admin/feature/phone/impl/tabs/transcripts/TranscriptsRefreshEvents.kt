package com.vallania.admin.feature.phone.impl.tabs.transcripts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that collects [source] through a [RefreshEventCollector], so collectors
 * only receive refresh events.
 */
class TranscriptsRefreshEvents(
    private val source: Flow<Any?>,
) : Flow<Any?> {
    /**
     * Each call starts a new collection of source, so a cold upstream is re-run per collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // A fresh wrapper is made for each collect, so collectors share no filter state.
        source.collect(RefreshEventCollector<Any?>(collector))
    }
}
