/*
 * Turns UI events, REST calls through ApiClient and a websocket repository into one PulseState
 * snapshot that is rebuilt on every recomposition. At startup it loads the current user, the user
 * list and the channels, then steps an animation counter. Websocket status updates drive
 * wsConnected. Websocket events refresh channels, reload the open channel's messages and track who
 * is typing in it. UI events select channels, send messages, typing signals and reactions over the
 * socket, and create DMs over REST. The shared selectedChannelId decides which replies and typing
 * events are kept and which are dropped.
 */
package com.vallania.admin.pulse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.vallania.admin.ApiClient

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject
import org.koin.compose.koinInject

/**
 * Each effect below is keyed on Unit, so it starts once while the presenter stays in composition.
 * The events collector is keyed on events and restarts only when a different flow instance is
 * passed.
 */
@Composable
fun PulsePresenter(
    events: Flow<PulseEvent>,
    wsRepository: PulseWebSocketRepository = koinInject()
): PulseState {
    val scope = rememberCoroutineScope()

    // All state lives in remember, so it survives recomposition but is reset when the presenter
    // leaves composition.
    var currentUser by remember { mutableStateOf<JSONObject?>(null) }
    var allUsers    by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var channels    by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var selectedChannelId by remember { mutableStateOf<Int?>(null) }
    var messages    by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var reactions   by remember { mutableStateOf<Map<Int, List<JSONObject>>>(emptyMap()) }
    var typingUsers  by remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Starts true, so the first frame shows channels as loading before the startup effect runs.
    var isLoadingChannels by remember { mutableStateOf(true) }
    var isLoadingMessages by remember { mutableStateOf(false) }
    var error        by remember { mutableStateOf<String?>(null) }
    var wsConnected  by remember { mutableStateOf(false) }
    var animationState by remember { mutableStateOf(PulseAnimationState()) }

    // Created once, yet it reads and writes the delegated state, so it always sees current values.
    // A reply without "channels" changes nothing. A failure sets error only while no channels are
    // shown, so an existing list stays without an error.
    val refreshChannels: suspend () -> Unit = remember {
        {
            try {
                val result = ApiClient.get("/api/pulse/channels?includeMembers=1")
                result.optJSONArray("channels")?.let { arr ->
                    channels = (0 until arr.length()).map { arr.getJSONObject(it) }
                    error = null
                }
            } catch (e: Exception) {
                if (channels.isEmpty()) error = "Failed to load channels."
            }
        }
    }

    // Runs inline in whichever coroutine calls it, so callers wait for both requests.
    val loadMessages: suspend (Int) -> Unit = remember {
        { chId: Int ->
            isLoadingMessages = true
            try {
                val result = ApiClient.get("/api/pulse/messages?channelId=$chId&limit=50")
                // A missing "messages" array keeps the channel's messages on screen. A reply that
                // comes after another channel was selected is dropped.
                result.optJSONArray("messages")?.let { arr ->
                    if (selectedChannelId == chId) messages = (0 until arr.length()).map { arr.getJSONObject(it) }
                }
                // Reactions are fetched separately so that a failure there leaves the loaded
                // messages in place. A failed reactions request is swallowed; a failed messages
                // request shows its error.
                try {
                    val reactResult = ApiClient.get("/api/pulse/reactions?channelId=$chId")
                    reactResult.optJSONObject("reactions")?.let { reactObj ->
                        if (selectedChannelId == chId) reactions = reactObj.keys().asSequence().associate { key ->
                            val reactArr = reactObj.getJSONArray(key)
                            // A non-numeric key makes toInt throw before the map is assigned, so
                            // the inner catch leaves reactions as they were.
                            key.toInt() to (0 until reactArr.length()).map { reactArr.getJSONObject(it) }
                        }
                    }
                } catch (_: Exception) {}
            } catch (_: Exception) { error = "Failed to load messages." }
            // Two overlapping loads share this flag, so the first to finish clears it.
            isLoadingMessages = false
        }
    }

    // Launched on the composition scope, so the event collector does not wait for the request.
    val markChannelRead: (Int) -> Unit = remember(scope) {
        { chId: Int ->
            scope.launch {
                markChannelReadOnServer(chId)
            }
        }
    }

    // If /me or /users throws, the rest is skipped and error gets the exception message;
    // refreshChannels catches its own failures. The finally runs only after the loop below, so
    // loading stays true for about 550 ms more (11 steps of 50 ms).
    LaunchedEffect(Unit) {
        isLoadingChannels = true
        try {
            currentUser = ApiClient.get("/api/pulse/me").optJSONObject("user")
            ApiClient.get("/api/pulse/users").optJSONArray("users")?.let { arr ->
                allUsers = (0 until arr.length()).map { arr.getJSONObject(it) }
            }
            refreshChannels()
            // This flag follows a successful REST load; the websocket status is tracked separately
            // in wsConnected.
            animationState = animationState.copy(isConnected = true)
            // Step the animation through 0..10 at 50 ms intervals
            for (i in 0..10) {
                kotlinx.coroutines.delay(50)
                animationState = animationState.copy(temperature = i)
            }
        } catch (e: Exception) { error = e.message }
        finally { isLoadingChannels = false }
    }

    LaunchedEffect(Unit) {
        // http -> ws, https -> wss
        val wsUrl = "https://pulse-admin.example".replace("http", "ws") + "/api/pulse/ws"
        wsRepository.connect(wsUrl)
    }

    // Two child coroutines let the status and event streams be collected at the same time; a
    // single collect never returns.
    LaunchedEffect(Unit) {
        launch {
            wsRepository.connection.collect { status ->
                when (status) {
                    ConnectionStatus.CONNECTED    -> wsConnected = true
                    ConnectionStatus.CONNECTING   -> { }
                    ConnectionStatus.DISCONNECTED -> wsConnected = false
                    is ConnectionStatus.ERROR     -> wsConnected = false
                }
            }
        }
        launch {
            wsRepository.events.collect { event ->
                val type = event.optString("type")
                val data = event.optJSONObject("data")
                when (type) {
                    "pulse.message" -> {
                        // This runs for every message event, even one without data.
                        refreshChannels()
                        val msg = data ?: return@collect
                        // The reload runs on the composition scope after 80 ms, so the collector
                        // moves on at once. selectedChannelId is read after the delay, so
                        // switching channels in between skips the reload.
                        scope.launch {
                            delay(80)
                            val msgChId = msg.optInt("channel_id")
                            if (selectedChannelId == msgChId) {
                                loadMessages(msgChId)
                            }
                        }
                    }
                    "pulse.typing" -> {
                        val t = data ?: return@collect
                        val chId = t.optInt("channelId")
                        // A new set is assigned so Compose sees the change; adding an id already
                        // present leaves it equal. With no channel selected, null never equals an
                        // Int, so the event is ignored.
                        if (chId == selectedChannelId) typingUsers = typingUsers.toMutableSet().apply { add(t.optInt("userId")) }
                    }
                    "pulse.stoptyping" -> {
                        val t = data ?: return@collect
                        val chId = t.optInt("channelId")
                        if (chId == selectedChannelId) typingUsers = typingUsers.toMutableSet().apply { remove(t.optInt("userId")) }
                    }
                }
            }
        }
    }

    LaunchedEffect(events) {
        // Events are handled one at a time, so the next event waits until SelectChannel's
        // loadMessages finishes.
        events.collect { event ->
            when (event) {
                is PulseEvent.SelectChannel -> {
                    selectedChannelId = event.channelId
                    // The previous channel's messages and typing members are not this channel's
                    messages = emptyList()
                    typingUsers = emptySet()
                    loadMessages(event.channelId)
                    markChannelRead(event.channelId)
                }
                is PulseEvent.SendMessage -> {
                    // Whitespace-only text, or a send with no channel selected, is dropped;
                    // otherwise the trimmed text is sent.
                    val text = event.text.trim().takeIf { it.isNotBlank() } ?: return@collect
                    val chId = selectedChannelId ?: return@collect
                    wsRepository.sendMessage(chId, text)
                }
                is PulseEvent.SendTyping -> {
                    selectedChannelId?.let { wsRepository.startTyping(it) }
                }
                is PulseEvent.SendStoptyping -> {
                    selectedChannelId?.let { wsRepository.stopTyping(it) }
                }
                is PulseEvent.SendReaction -> {
                    wsRepository.sendReaction(event.messageId, event.channelId, event.emoji)
                }
                is PulseEvent.CreateDm -> {
                    try {
                        val resp = ApiClient.post("/api/pulse/channels", JSONObject().put("type", "dm").put("memberIds", JSONArray(listOf(event.userId))), isJson = true)
                        refreshChannels()
                        // optInt gives 0 when "id" is missing, so a missing or non-positive id
                        // leaves the selection unchanged. This path keeps the old messages and
                        // typing set and does not mark the channel read.
                        resp.optJSONObject("channel")?.optInt("id").takeIf { it != null && it > 0 }?.let { selectedChannelId = it; loadMessages(it) }
                    } catch (e: Exception) { error = e.message }
                }
                is PulseEvent.Reload -> { refreshChannels(); selectedChannelId.let { chId -> if (chId != null) loadMessages(chId) } }
                is PulseEvent.Logout -> { ApiClient.logout(); wsRepository.disconnect() }
                is PulseEvent.OpenExternal -> openExternalLink(event.url)
            }
        }
    }

    // Arguments are positional and must follow PulseState's constructor order.
    return PulseState(currentUser, allUsers, channels, selectedChannelId, messages, reactions, typingUsers, isLoadingChannels, isLoadingMessages, error, wsConnected, animationState)
}
