/*
 * Wraps a client WebSocket session as a suspending function of a CoroutineScope that sends a
 * NORMAL close frame with a fixed reason text.
 */
package com.vallania.admin.pulse

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope

/**
 * Best-effort WebSocket teardown; any failure while closing is ignored.
 */
internal class PulseSocketClose(
    private val session: DefaultClientWebSocketSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope serves only as the runCatching receiver, and the Result is dropped, so callers
        // never see an exception from close.
        scope.runCatching {
            session.close(CloseReason(CloseReason.Codes.NORMAL, "client disconnect"))
        }
    }
}
