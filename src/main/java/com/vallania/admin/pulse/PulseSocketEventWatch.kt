package com.vallania.admin.pulse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Collect WebSocket events and update state accordingly.
 * Handles "message" and "typing" events.
 */
internal class PulseSocketEventWatch(
    private val wsRepository: PulseWebSocketRepository,
    private val refreshChannels: suspend () -> Unit,
    private val scope: CoroutineScope,
    private val selectedChannelId: MutableState<Int?>,
    private val loadMessages: suspend (Int) -> Unit,
    private val typingUsers: MutableState<Set<Int>>,
) : suspend (CoroutineScope) -> Unit {
    // The running 3-second clear of each typing member; a new typing event restarts it.
    private val typingTimers = mutableMapOf<Int, Job>()

    /**
     * The receiver is unused. Typing timers launch in the constructor's scope, so they can outlive
     * this collection.
     */
    override suspend fun invoke(receiver: CoroutineScope) {
        wsRepository.messages.collect { event ->
            try {
                // A frame that is not JSON throws here and is dropped by the catch below, so one
                // bad frame does not end collection.
                val json = JSONObject(event)
                // Other types, and frames with no type, match no branch and are ignored.
                when (json.optString("type")) {
                    "message" -> {
                        // optInt yields 0 when the field is missing or not numeric, so such events
                        // never match a real selection unless channel 0 is selected.
                        val channelId = json.optInt("channelId")
                        val selected = selectedChannelId.value
                        // A message for another channel, or when none is selected, refreshes the
                        // channel list instead of reloading messages.
                        if (selected != null && channelId == selected) {
                            // loadMessages is awaited inside collect, so later socket events wait
                            // until the reload finishes.
                            loadMessages(selected)
                        } else {
                            refreshChannels()
                        }
                    }
                    "typing" -> {
                        // A missing userId reads as 0, so all such events share one typing entry
                        // under id 0.
                        val userId = json.optInt("userId")
                        val channelId = json.optInt("channelId")
                        val selected = selectedChannelId.value
                        if (selected != null && channelId == selected) {
                            // Set semantics mean a repeated typing event from the same user adds
                            // no duplicate entry.
                            typingUsers.value = typingUsers.value + userId
                            // Clear the typing indicator 3 seconds after the member's last typing event
                            typingTimers.remove(userId)?.cancel()
                            typingTimers[userId] = scope.launch {
                                delay(3000)
                                // A timer cancelled by a newer event never reaches this removal.
                                // Removing an id already gone leaves the set unchanged.
                                typingUsers.value = typingUsers.value - userId
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // ignore events that fail to parse or handle
            }
        }
    }
}
