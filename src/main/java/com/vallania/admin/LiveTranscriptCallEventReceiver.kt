/*
 * Turns call lifecycle broadcasts into overlay state. The event name comes from the intent's
 * "event" extra, and its JSON payload comes from "data". A connection with a non-blank callSid
 * marks the call active, shows the overlay minimized, clears the shared CallSessionStore
 * transcript and suggestion, and sets transcription to Connecting. A disconnection marks the call
 * ended, drops the socket and moves the store to Finalizing. The MutableState holders are written
 * directly here, so the caller must pass the instances the overlay reads.
 */
package com.vallania.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.compose.runtime.MutableState

import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRumMonitor

import okhttp3.WebSocket

import org.json.JSONObject

// Listens for call lifecycle broadcasts ("connected" / "disconnected") and
// updates the overlay's call state; on disconnect the transcript WebSocket is closed.
class LiveTranscriptCallEventReceiver internal constructor(
    private val callSidState: MutableState<String>,
    private val callActiveState: MutableState<Boolean>,
    private val callEndedState: MutableState<Boolean>,
    private val isVisibleState: MutableState<Boolean>,
    private val isMinimizedState: MutableState<Boolean>,
    private val wsRefState: MutableState<WebSocket?>
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Intents without an event extra are ignored, and a missing data extra becomes an empty
        // JSON object so parsing still succeeds.
        val event = intent.getStringExtra("event") ?: return
        val data = intent.getStringExtra("data") ?: "{}"

        // Events other than "connected" and "disconnected" fall through the when and change
        // nothing.
        when (event) {
            "connected" -> {
                // Malformed JSON throws a JSONException, which is caught below and logged without
                // changing any state.
                try {
                    val obj = JSONObject(data)
                    val sid = obj.optString("callSid", "")
                    // When callSid is blank or absent, optString returns "", and only a warning is
                    // logged.
                    if (sid.isNotBlank()) {
                        callSidState.value = sid
                        callActiveState.value = true
                        callEndedState.value = false
                        isVisibleState.value = true
                        isMinimizedState.value = true
                        // Per-call data is reset so a new call starts from an empty transcript and
                        // no suggestion.
                        CallSessionStore.replaceTranscript(emptyList())
                        CallSessionStore.setLiveSuggestion(null)
                        CallSessionStore.updateTranscriptionState(
                            CallTranscriptionState.Connecting,
                            "websocket"
                        )
                        // RUM attributes are recorded only after Datadog is initialized, and
                        // GlobalRumMonitor is not touched otherwise.
                        if (Datadog.isInitialized()) {
                            GlobalRumMonitor.get().addAttribute("lumina.transcription.call_sid", sid)
                            GlobalRumMonitor.get().addAttribute(
                                "lumina.transcription.socket_status",
                                "starting"
                            )
                        }
                        Log.d("LiveTranscript", "Call connected — starting transcript for $sid")
                    } else {
                        Log.w("LiveTranscript", "Connected event missing callSid, data=$data")
                    }
                } catch (e: Exception) {
                    Log.e("LiveTranscript", "Error parsing connected event", e)
                }
            }
            "disconnected" -> {
                Log.d("LiveTranscript", "Call disconnected — closing transcript WebSocket")
                callActiveState.value = false
                callEndedState.value = true
                // The socket is closed with normal-closure code 1000 and then the reference is
                // dropped; a null reference is skipped.
                wsRefState.value?.close(1000, "Call ended")
                wsRefState.value = null
                CallSessionStore.updateTranscriptionState(
                    CallTranscriptionState.Finalizing,
                    CallSessionStore.state.value.transcriptionTransport ?: "websocket"
                )
            }
        }
    }
}
