/*
 * Mirrors the WebSocket repository's connection state into a Compose boolean, suspending its
 * caller while the state flow is collected.
 */
package com.vallania.admin.pulse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Collect WebSocket connection state changes and mirror them into [wsConnected].
 */
internal class PulseConnectionWatch(
    private val wsRepository: PulseWebSocketRepository,
    private val wsConnected: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each emission overwrites the flag, so any state other than CONNECTED reads as false.
        wsRepository.connectionState.collect { state ->
            wsConnected.value = (state == PulseWebSocketRepository.ConnectionState.CONNECTED)
        }
    }
}
