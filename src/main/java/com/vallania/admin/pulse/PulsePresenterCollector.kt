/*
 * Turns each Pulse screen event into server calls and updates to the shared Compose state it is
 * given. Selecting a channel stores its id, which every later message, reaction, typing and paging
 * event reads, and returns early on when it is null. After sending or reacting, the channel's
 * messages are reloaded through the supplied loader. Failures in those calls set a readable text
 * in the error state instead of escaping.
 */
package com.vallania.admin.pulse

import androidx.compose.runtime.MutableState
import com.vallania.admin.ApiClient
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

// Handles the events the Pulse screen emits and updates the presenter state.
internal class PulsePresenterCollector(
    private val refreshChannels: suspend () -> Unit,
    private val loadMessages: suspend (Int) -> Unit,
    private val markChannelRead: (Int) -> Unit,
    private val wsRepository: PulseWebSocketRepository,
    private val selectedChannelId: MutableState<Int?>,
    private val messages: MutableState<List<JSONObject>>,
    private val reactions: MutableState<Map<Int, List<JSONObject>>>,
    private val wsConnected: MutableState<Boolean>,
    private val error: MutableState<String>,
) : FlowCollector<PulseEvent> {
    override suspend fun emit(value: PulseEvent) {
        when (value) {
            is PulseEvent.RefreshChannels -> refreshChannels()
            is PulseEvent.SelectChannel -> {
                // The id is stored first, so events handled later see this channel even if loading
                // fails.
                selectedChannelId.value = value.channelId
                val chId = value.channelId
                if (chId != null) {
                    loadMessages(chId)
                    markChannelRead(chId)
                } else {
                    // A null selection clears the shown messages and reactions so nothing from the
                    // previous channel stays visible.
                    messages.value = emptyList()
                    reactions.value = emptyMap()
                }
            }
            is PulseEvent.SendMessage -> {
                // The return leaves emit, so the event is dropped silently when no channel is
                // selected.
                val chId = selectedChannelId.value ?: return
                try {
                    val body = JSONObject()
                    body.put("channelId", chId)
                    body.put("body", value.text)
                    // The reply id goes only into the REST body; the socket path sends just the
                    // channel id and text, so a reply is always posted.
                    value.replyTo?.let { body.put("replyToId", it.optInt("id")) }
                    if (wsConnected.value && value.replyTo == null) {
                        wsRepository.sendMessage(chId, value.text)
                    } else {
                        ApiClient.post("/api/pulse/messages", body)
                    }
                    // Reloading after either path shows the server's copy; a failure here also
                    // shows the send error.
                    loadMessages(chId)
                } catch (e: Exception) {
                    error.value = "Message failed to send. Please try again."
                }
            }
            is PulseEvent.ToggleReaction -> {
                val chId = selectedChannelId.value ?: return
                try {
                    val body = JSONObject()
                    body.put("messageId", value.messageId)
                    body.put("emoji", value.emoji)
                    ApiClient.post("/api/pulse/reactions", body)
                    loadMessages(chId)
                } catch (e: Exception) {
                    error.value = "Failed to update reaction."
                }
            }
            is PulseEvent.SendTyping -> {
                val chId = selectedChannelId.value ?: return
                // There is no catch here, so a failure from the socket send reaches the caller of
                // emit.
                wsRepository.sendTyping(chId)
            }
            is PulseEvent.LoadOlderMessages -> {
                val chId = selectedChannelId.value ?: return
                // An empty list has no cursor, so paging does nothing.
                val oldest = messages.value.firstOrNull() ?: return
                val oldestId = oldest.optInt("id")
                try {
                    // The first message's id is the cursor: with id 120 this asks for up to 50
                    // messages before 120. A failed cast lands in the catch.
                    val result = ApiClient.get("/api/pulse/messages?channelId=$chId&limit=50&before=$oldestId") as JSONObject
                    val arr = result.optJSONArray("messages")
                    if (arr != null && arr.length() > 0) {
                        val older = mutableListOf<JSONObject>()
                        for (i in 0 until arr.length()) older.add(arr.getJSONObject(i))
                        // The older page goes ahead of the current list, so index 0 is the cursor
                        // for the next page.
                        messages.value = older + messages.value
                    }
                } catch (e: Exception) {
                    error.value = "Failed to load older messages."
                }
            }
        }
    }
}
