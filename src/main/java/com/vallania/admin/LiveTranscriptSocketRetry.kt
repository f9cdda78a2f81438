/*
 * Each instance handles one WebSocket failure. In every case it sets the shared status and
 * switches CallSessionStore to the PollingFallback state with the "api_polling" transport. With
 * Datadog initialized, it reports the failure with callSid, response code and the current attempt
 * count. When giveUp is false, it waits out the backoff. Then, only if the call is still active,
 * it replaces the current socket with a new one to wsUrlStr, whose listener is built by
 * createWsListener from the same state holders, sid and scope.
 */
package com.vallania.admin

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumErrorSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import okhttp3.Request
import okhttp3.WebSocket

// Reports a WebSocket failure, then either gives up or reconnects after the backoff delay.
internal class LiveTranscriptSocketRetry(
    private val giveUp: Boolean,
    private val t: Throwable?,
    private val sid: String?,
    private val code: Int?,
    private val backoff: Long,
    private val wsUrlStr: String,
    private val wsStatusState: MutableState<String>,
    private val reconnectAttemptState: MutableIntState,
    private val callActiveState: MutableState<Boolean>,
    private val wsRefState: MutableState<WebSocket?>,
    private val scope: CoroutineScope
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        wsStatusState.value = if (giveUp) "disconnected" else "reconnecting"
        CallSessionStore.updateTranscriptionState(
            CallTranscriptionState.PollingFallback,
            "api_polling"
        )
        if (Datadog.isInitialized()) {
            GlobalRumMonitor.get().addAttribute(
                "lumina.transcription.socket_status",
                if (giveUp) "reconnect_abandoned" else "reconnecting"
            )
            // t may be null, and the attempt number is read from reconnectAttemptState, which this
            // class never increments.
            GlobalRumMonitor.get().addError(
                "Live transcription websocket failed",
                RumErrorSource.NETWORK,
                t,
                mapOf(
                    "callSid" to sid,
                    "responseCode" to code,
                    "attempt" to reconnectAttemptState.intValue
                )
            )
        }
        if (giveUp) {
            Log.w(
                "LiveTranscript",
                "Giving up on WebSocket after ${reconnectAttemptState.intValue} attempts — polling fallback continues"
            )
            return
        }
        // delay suspends cooperatively, so cancelling the launching coroutine during the backoff
        // skips the reconnect.
        delay(backoff)
        // The call may have ended during the backoff, and then no new socket is opened.
        if (callActiveState.value) {
            Log.d(
                "LiveTranscript",
                "Reconnecting WebSocket (attempt ${reconnectAttemptState.intValue}, backoff ${backoff}ms)"
            )
            // Any socket still held is closed with code 1000 before it is replaced, so only the
            // new one stays referenced.
            wsRefState.value?.close(1000, "Reconnecting")
            val newReq = Request.Builder().url(wsUrlStr).build()
            // The listener receives the stored scope rather than launchScope, along with the same
            // sid and URL, so the new socket feeds the same shared state.
            val newWs = wsClient.newWebSocket(
                newReq,
                createWsListener(
                    scope,
                    wsStatusState,
                    reconnectAttemptState,
                    callActiveState,
                    wsRefState,
                    sid,
                    wsUrlStr
                )
            )
            wsRefState.value = newWs
        }
    }
}
