/*
 * Receives transcript socket events on OkHttp's background thread and applies their effects on the
 * main thread through the given scope. An open connection marks the status connected and resets
 * the retry counter. Messages are parsed as JSON and routed to CallSessionStore as either copilot
 * suggestions or transcript entries, while connection and info notices are ignored. A failure
 * while the call is active, unless it is a 401 or 403, raises the shared attempt counter and
 * schedules a LiveTranscriptSocketRetry after an exponential, jittered delay. Other failures and
 * all close events hand wsStatus to their own handler blocks.
 */
package com.vallania.admin

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRumMonitor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * OkHttp WebSocket listener for the live transcript stream.
 */
class LiveTranscriptSocketListener internal constructor(
    private val sid: String,
    private val scope: CoroutineScope,
    private val wsStatus: MutableState<String>,
    private val reconnectAttempt: MutableIntState,
    private val callActive: MutableState<Boolean>,
    private val url: String,
    private val wsRef: MutableState<WebSocket?>
) : WebSocketListener() {

    /**
     * The attempt counter is reset to zero so that the backoff after a later failure starts again
     * from one second.
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d("LiveTranscript", "Transcript WebSocket OPEN for callSid=$sid")
        scope.launch(Dispatchers.Main) {
            wsStatus.value = "connected"
            reconnectAttempt.intValue = 0
            CallSessionStore.updateTranscriptionState(CallTranscriptionState.Live, transport = "websocket")
            if (Datadog.isInitialized()) {
                GlobalRumMonitor.get().addAttribute("lumina.transcription.transport", "websocket")
                GlobalRumMonitor.get().addAttribute("lumina.transcription.socket_status", "connected")
            }
        }
    }

    /**
     * Any parse error, including text that is not a JSON object, is caught below, so the message
     * is logged and dropped.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        Log.d("LiveTranscript", "WS message: ${text.take(200)}")
        try {
            val json = JSONObject(text)
            val type = json.optString("type", "")
            // A suggestion whose tier is blank becomes "action", and one whose tier is "none" or
            // whose text is blank is discarded before anything is stored.
            if (type == "suggestion") {
                val stext = jsonSafeStr(json, "text")
                val tier = jsonSafeStr(json, "tier").ifBlank { "action" }
                if (tier == "none" || stext.isBlank()) return
                // A missing id falls back to "s_" plus the current epoch milliseconds.
                val id = jsonSafeStr(json, "id").ifBlank { "s_${System.currentTimeMillis()}" }
                val ts = json.optLong("timestamp", System.currentTimeMillis())
                val category = jsonSafeStr(json, "category").ifBlank { "none" }
                val rationale = jsonSafeStr(json, "rationale")
                val actions = parseCopilotActions(json.optJSONArray("actions"))
                val suggestion = CopilotSuggestion(
                    id = id,
                    timestamp = ts,
                    tier = tier,
                    category = category,
                    text = stext,
                    rationale = rationale,
                    actions = actions
                )
                scope.launch(Dispatchers.Main) {
                    CallSessionStore.setLiveCopilot(suggestion)
                }
                return
            }
            // These notices carry no transcript text and end here without touching the store.
            if (type == "connected" || type == "info") {
                return
            }
            val speaker = jsonSafeStr(json, "speaker").ifBlank { "unknown" }
            val finalText = jsonSafeStr(json, "text")
            val isFinal = json.optBoolean("is_final", false)
            val timestamp = json.optLong("timestamp", System.currentTimeMillis())
            // A blank text also drops the message, even when it is marked final.
            if (finalText.isBlank()) return
            
            scope.launch(Dispatchers.Main) {
                // Every interim message from one speaker gets the same id, such as
                // "caller_interim", while a final one gets its own id, such as "caller_5000" for
                // timestamp 5000.
                val transcriptId = if (isFinal) "${speaker}_${timestamp}" else "${speaker}_interim"
                CallSessionStore.updateTranscript(
                    CallTranscriptEntry(
                        id = transcriptId,
                        speaker = speaker,
                        text = finalText,
                        isFinal = isFinal,
                        timestamp = timestamp
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("LiveTranscript", "Error parsing transcript message: ${text.take(100)}", e)
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.e(
            "LiveTranscript",
            "Transcript WebSocket FAILED: ${t.message}, response=${response?.code}"
        )
        val code = response?.code

        // Only HTTP 401 and 403 count as terminal. A failure without a response has a null code
        // and is still retried while the call is active.
        val isTerminal = code == 401 || code == 403
        if (callActive.value && !isTerminal) {
            reconnectAttempt.intValue++
            val capped = ((1L shl (reconnectAttempt.intValue - 1).coerceAtMost(5)) * 1_000L).coerceAtMost(30_000L)
            // The base delay doubles with each attempt: 1000 ms on the first, 4000 ms on the
            // third, and 30000 ms from the sixth onward, since 32000 ms is capped. The jitter then
            // shifts it by up to 20% either way, so the third attempt waits between about 3200 and
            // 4800 ms.
            val jitter = (capped * 0.2 * (Math.random() * 2 - 1)).toLong()
            // The 250 ms floor keeps the delay from going below that value.
            val delayMs = (capped + jitter).coerceAtLeast(250L)
            // The ninth consecutive failure without a successful open is the first one flagged as
            // exhausted.
            val exhausted = reconnectAttempt.intValue > 8
            scope.launch(
                Dispatchers.Main,
                block = LiveTranscriptSocketRetry(
                    exhausted,
                    t,
                    sid,
                    code,
                    delayMs,
                    url,
                    wsStatus,
                    reconnectAttempt,
                    callActive,
                    wsRef,
                    scope
                )
            )
        } else {
            // This branch runs after the call has ended or on a terminal code. Nothing is retried,
            // and isTerminal tells the handler which of the two cases applies.
            scope.launch(
                Dispatchers.Main,
                block = LiveTranscriptSocketStopped(
                    isTerminal,
                    t,
                    sid,
                    code,
                    wsStatus
                )
            )
        }
    }

    /**
     * This only updates the status. The socket reference and the attempt counter stay as they are.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        Log.d("LiveTranscript", "Transcript WebSocket closing: $code $reason")
        scope.launch(
            Dispatchers.Main,
            block = LiveTranscriptSocketClosing(wsStatus)
        )
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Log.d("LiveTranscript", "Transcript WebSocket closed: $code $reason")
        scope.launch(
            Dispatchers.Main,
            block = LiveTranscriptSocketClosed(wsStatus)
        )
    }
}
