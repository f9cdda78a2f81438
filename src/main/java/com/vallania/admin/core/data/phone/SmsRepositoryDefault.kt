package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.model.phone.SmsMessage
import com.vallania.admin.core.model.phone.SmsThread
import com.vallania.admin.core.network.LuminaHttpClient
import com.vallania.admin.core.network.toJsonObjectList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Default SmsRepository.
 *
 * Consumes the server endpoints:
 *  - GET  /api/twilio/sms?pageSize=N — returns { messages: [SmsMessage] }
 *  - POST /api/twilio/sms            — body {to, body} -> the sent message
 *
 * Threads are derived client-side by bucketing the fetched messages
 * against the own phone number.
 *
 * On a successful send, the message is appended to [pendingSends]
 * so it shows up in the next [threads] / [thread] reload.
 */
internal class SmsRepositoryDefault(
    private val http: LuminaHttpClient,
    private val selfPhoneProvider: () -> String,
) : SmsRepository {

    /**
     * Sent messages that the server has not listed yet; each load drops those it now returns, so a
     * sent message is folded in once.
     */
    private val pendingSends = MutableStateFlow<List<SmsMessage>>(emptyList())

    override fun messages(limit: Int): Flow<Async<List<SmsMessage>>> = asyncFlow(
        "err.load.sms",
    ) {
        fetchMessages(limit)
    }

    /**
     * Cold flow: each collector triggers its own fetch and emits Loading, then exactly one Success
     * or Error.
     */
    override fun threads(limit: Int): Flow<Async<List<SmsThread>>> = flow {
        emit(Async.Loading())
        runCatching { fetchMessages(limit) }
            .onSuccess { msgs ->
                // Fold in messages sent from this client so the new
                // bubbles appear right away.
                pendingSends.update { sent -> sent.filter { s -> msgs.none { it.sid == s.sid } } }
                val combined = msgs + pendingSends.value
                // The own number is read on every load, so a changed number applies from the next
                // collection.
                emit(Async.Success(bucketIntoThreads(combined, selfPhoneProvider())))
            }
            .onFailure { e ->
                emit(Async.Error(e, UiMessage("err.load.sms", retry = true)))
            }
    }

    /**
     * Fetches the latest 200 messages, so a conversation whose messages all fall outside that
     * window comes back empty.
     */
    override fun thread(phone: String): Flow<Async<SmsThread>> {
        // Reuse threads() and pluck out the matching conversation;
        // an unknown number yields an empty thread.
        return threads(limit = 200).map { state ->
            when (state) {
                is Async.Loading -> Async.Loading(state.previous?.firstOrNull { it.phone == phone })
                is Async.Success -> Async.Success(
                    state.value.firstOrNull { it.phone == phone }
                        ?: SmsThread(phone = phone, displayName = null, messages = emptyList()),
                )
                is Async.Error -> Async.Error(
                    cause = state.cause,
                    message = state.message,
                    previous = state.previous?.firstOrNull { it.phone == phone },
                )
            }
        }
    }

    /**
     * A failed request or unparsable response yields a failed Result and leaves pendingSends
     * untouched.
     */
    override suspend fun send(to: String, body: String): Result<SmsMessage> = runCatching {
        val payload = JSONObject().apply {
            put("to", to)
            put("body", body)
        }
        val response = http.postJson("/api/twilio/sms", payload)
        // Appended only after the response parses, so a running threads() collector does not see
        // it until it is collected again.
        response.toSmsMessage().also { sent ->
            pendingSends.update { it + sent }
        }
    }

    private suspend fun fetchMessages(limit: Int): List<SmsMessage> {
        // The limit goes straight into the query string as pageSize, with no clamping here.
        val response = http.getJson("/api/twilio/sms?pageSize=$limit")
        return response.optJSONArray("messages")
            .toJsonObjectList()
            .map { it.toSmsMessage() }
    }
}
