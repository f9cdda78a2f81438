package com.vallania.admin.pulse

import android.util.Log
import com.vallania.admin.LuminaApp
import com.vallania.admin.auth.StytchAuthClient
import com.vallania.admin.auth.StytchSession
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class PulseWebSocketRepository(private val client: HttpClient) {

    enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, ERROR }

    private var session: DefaultClientWebSocketSession? = null

    /**
     * Ensures only one caller at a time owns the connect loop. tryLock is
     * consumed by whichever caller gets there first; the loser just logs
     * and returns.
     */
    private val connectMutex = Mutex()

    /**
     * A supervisor scope that owns the fire-and-forget session closes
     * performed by [disconnect], so a failing close stays contained here
     * instead of reaching the caller's scope.
     */
    private val closerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * With no subscriber, emissions are not kept. With slow subscribers, emit suspends the read
     * loop once 64 messages are buffered.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    @Volatile
    private var explicitlyDisconnected = false

    // Connect to the WebSocket and keep the connection alive with automatic
    // reconnection. Uses exponential backoff with jitter capped at
    // MAX_BACKOFF_MS; backoff resets to INITIAL_BACKOFF_MS on every
    // successful connect.
    suspend fun connect(url: String) {
        // Cleared before the lock, so a loop that a disconnect is still ending keeps running.
        explicitlyDisconnected = false
        // tryLock does not wait: a second concurrent caller returns at once while the first loop
        // keeps running.
        if (!connectMutex.tryLock()) {
            Log.d(TAG, "connect() skipped — another caller already owns the loop")
            return
        }
        try {
            var backoff = INITIAL_BACKOFF_MS

            while (coroutineContext.isActive && !explicitlyDisconnected) {
                _connectionState.value = ConnectionState.CONNECTING
                try {
                    // Prefer a freshly refreshed JWT; fall back to the stored
                    // session JWT when none is returned.
                    val jwt = StytchAuthClient.ensureFreshJwt(LuminaApp.instance)
                        ?: StytchSession.jwt(LuminaApp.instance)
                    client.webSocket(url) {
                        session = this
                        _connectionState.value = ConnectionState.CONNECTED
                        // Reset backoff so the *next* disconnect starts
                        // from scratch, not from wherever we wound up.
                        backoff = INITIAL_BACKOFF_MS
                        Log.d(TAG, "Connected to $url")

                        // The token is the first frame sent, before any incoming frame is read.
                        sendSerialized(WsAuthMessage(token = jwt ?: ""))

                        for (frame in incoming) {
                            if (frame is Frame.Text) {
                                _messages.emit(frame.readText())
                            }
                        }
                        Log.d(TAG, "Incoming channel closed by peer")
                    }
                    // A normal close by the peer also lands here, and the loop still reconnects
                    // after the backoff.
                    _connectionState.value = ConnectionState.DISCONNECTED
                } catch (e: CancellationException) {
                    // Caller-initiated shutdown — rethrow so the
                    // coroutine unwinds instead of looping.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "WebSocket closed with error — will retry", e)
                    _connectionState.value = ConnectionState.ERROR
                } finally {
                    // Cleared on every exit path, so send calls do nothing between connections
                    // instead of writing to a dead session.
                    session = null
                }

                // disconnect() sets the flag from another thread, so this check stops the loop
                // before it waits out a backoff it no longer needs.
                if (explicitlyDisconnected) break

                // Add a bit of jitter so clients that all lost the
                // connection at once don't all reconnect at the same instant.
                val jitter = (backoff * JITTER_RATIO * (Random.nextDouble() * 2.0 - 1.0)).toLong()
                // Worked example: at a 1000 ms backoff with a ratio of 0.2 the jitter lies in ±200
                // ms, so the wait is 800 to 1200 ms. The 200 ms floor stops the wait from ever
                // reaching zero.
                val waitMs = (backoff + jitter).coerceAtLeast(200L)
                Log.d(TAG, "Reconnecting in ${waitMs}ms (backoff=${backoff}ms)")
                delay(waitMs)
                coroutineContext.ensureActive()
                // Backoff doubles 1000, 2000, 4000, 8000, 16000, then stays at 30000 from the
                // sixth retry on.
                backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
            }
            _connectionState.value = ConnectionState.DISCONNECTED
        } finally {
            // Unlock is reached only after a successful tryLock, because the early return sits
            // outside this try.
            connectMutex.unlock()
        }
    }

    suspend fun sendMessage(channelId: Int, text: String) {
        // While no session is open the call returns without sending, and the message is not
        // queued.
        session?.sendSerialized(WsMessage(type = "message", channelId = channelId, content = text))
    }

    suspend fun sendTyping(channelId: Int) {
        session?.sendSerialized(WsMessage(type = "typing", channelId = channelId))
    }

    fun disconnect() {
        // Set before the session is closed, so the loop sees it once the socket ends and exits
        // instead of retrying.
        explicitlyDisconnected = true
        val s = session
        session = null
        if (s != null) {
            // Fire-and-forget close, run in the supervisor scope.
            closerScope.launch(block = PulseSocketClose(s))
        }
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    private companion object {
        const val TAG = "PulseWS"
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
        const val JITTER_RATIO = 0.2
    }
}
