/*
 * A composable presenter that collects chat events and keeps the chat in a shared store. On send,
 * it adds the user bubble and a typing placeholder in one update, then posts the prompt and a
 * capped history to the pulse-chat endpoint as a server-sent event stream. The stream handler
 * fills the shared builders and atomic references and calls back to rewrite a single streaming
 * bubble in place. If the stream throws ApiException, the same body is posted as plain JSON and
 * parsed into the same holders. One final message then replaces the placeholder, and any other
 * failure swaps it for an error bubble chosen by HTTP status.
 */
package com.vallania.admin

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException

/**
 * Collects [AiEvent]s and manages AI chat state, which is kept in the [AiStateStore].
 *
 * Streams the Lumina AI Pulse reply via Server-Sent Events
 * (`POST /api/ai/pulse-chat`) and falls back to a plain JSON POST when the stream fails.
 */
@Composable
fun AiPresenter(
    events: Flow<AiEvent>,
    aiStore: AiStateStore = AiStateStore,
): AiState {
    // onSend reads this delegated state each time it runs, so a send made while isLoading is true
    // is dropped until the final or error update clears it.
    val storeState by aiStore.state.collectAsStateWithLifecycle()
    // This scope belongs to the composition and is handed to AiEventCollector together with
    // onSend.
    val scope = rememberCoroutineScope()

    val onSend: suspend (String) -> Unit = { raw ->
        val text = raw.trim()
        if (text.isNotBlank() && !storeState.isLoading) {
            // Only the bubble loses the hint, so "Show deals RECORDS-hint: ids" is displayed as
            // "Show deals" while the server still receives the full text.
            val displayText = stripRecordsHint(text)
            val userMsg = AiAssistantMessage(content = displayText, isUser = true)
            // nanoTime gives each send its own placeholder id, which pushStreamingBubble and the
            // final or error update use to find this exact bubble.
            val typingId = "typing-${System.nanoTime()}"
            // The user message and the typing placeholder go in as one update, so the UI never
            // shows one without the other; the input field is cleared at the same moment.
            aiStore.update {
                it.copy(
                    messages = it.messages + userMsg +
                        AiAssistantMessage(id = typingId, content = "", isUser = false, isTyping = true),
                    inputText = "",
                    isLoading = true,
                )
            }

            try {
                // History is read back from the store after the update, so it already holds the
                // new user message; the placeholder is removed by id.
                val history = buildConversationHistory(
                    aiStore.state.value.messages
                        .filter { it.id != typingId }
                )
                // `text` keeps the RECORDS-hint block; only the displayed bubble is stripped.
                val body = buildAiChatRequest(
                    prompt = text,
                    agentId = "ai-assistant",
                    history = history,
                )

                // Per-stream streaming bubble — keeps `typingId` until tokens arrive.
                // Uses a stable `streamingId` so chunks can mutate one bubble in place.
                val streamingId = "streaming-${System.nanoTime()}"
                // Raw token text from the stream; it is used only if no final text arrives.
                val accumulated = StringBuilder()
                // Final assembled text — takes precedence over `accumulated` once the reply is complete.
                val finalText = StringBuilder()
                // Shared with the SSE handler, which fills them in as events arrive.
                val receivedFinal = AtomicReference<Boolean?>(false)
                // Null means the server sent no follow-ups, in which case suggestFollowUps
                // supplies them later.
                val followups = AtomicReference<List<String>?>(null)
                val toolCalls = mutableListOf<AiToolCall>()
                // Records and citations start empty and are replaced as whole lists, not appended
                // to.
                val records = AtomicReference<List<AiReferencedRecord>?>(emptyList())
                val citations = AtomicReference<List<AiCitation>?>(emptyList())

                // The first call replaces the typing placeholder at its position, and later calls
                // overwrite the same streaming bubble by id. If neither bubble is found, the
                // streaming bubble is appended at the end.
                val pushStreamingBubble: (String) -> Unit = { content ->
                    aiStore.update { state ->
                        val updated = state.messages.toMutableList()
                        val idx = updated.indexOfFirst { it.id == typingId }
                        val existingStreamIdx = updated.indexOfFirst { it.id == streamingId }
                        val streamMsg = AiAssistantMessage(
                            id = streamingId,
                            content = content,
                            isUser = false,
                            isTyping = false,
                        )
                        if (existingStreamIdx >= 0) {
                            updated[existingStreamIdx] = streamMsg
                        } else if (idx >= 0) {
                            updated[idx] = streamMsg // replace typing bubble
                        } else {
                            updated.add(streamMsg)
                        }
                        state.copy(messages = updated)
                    }
                }

                // Only ApiException from the stream triggers the fallback; any other exception
                // goes straight to the outer catch.
                var sseError: ApiException? = null

                try {
                    Log.d(
                        "AiPresenter",
                        "POST SSE /api/ai/pulse-chat (history=${history.length()} prompt=${text.length} chars)",
                    )
                    ApiClient.postSse(
                        "/api/ai/pulse-chat",
                        body,
                        AiStreamEventHandler(
                            accumulated,
                            pushStreamingBubble,
                            toolCalls,
                            receivedFinal,
                            finalText,
                            records,
                            citations,
                            followups,
                        ),
                    )
                } catch (e: ApiException) {
                    // Fall back to JSON-mode POST.
                    sseError = e
                }

                // Any partial text the stream already pushed stays visible until the final update
                // replaces it.
                if (sseError != null) {
                    Log.w(
                        "AiPresenter",
                        "SSE failed status=${sseError.statusCode} body=${sseError.message?.take(500)} — falling back to JSON POST",
                    )
                    val resp = ApiClient.post(
                        "/api/ai/pulse-chat",
                        body,
                        true,
                    )
                    val extracted = extractAiChatText(resp)
                    // The builder is cleared first, so the JSON reply fully replaces any final
                    // text the failed stream had started.
                    finalText.setLength(0)
                    finalText.append(extracted.text ?: "I couldn\u2019t generate a response.")
                    // Setting this to true makes the JSON text win over any streamed tokens left
                    // in accumulated.
                    receivedFinal.set(true)
                    val toolsArr = resp.optJSONArray("tool_calls")
                    toolCalls.clear()
                    toolCalls.addAll(parseToolCalls(toolsArr))
                    records.set(parseRecords(resp.optJSONArray("records")))
                    citations.set(parseCitations(resp.optJSONArray("citations")))
                    // Follow-ups are set only for a non-empty array; entries are trimmed, blanks
                    // are dropped and at most 3 are kept, so ["A"," ","B","C","D"] becomes
                    // ["A","B","C"]. An all-blank array gives an empty list, which suppresses the
                    // canned suggestions.
                    resp.optJSONArray("followups")?.takeIf { it.length() > 0 }?.let { arr ->
                        followups.set(
                            (0 until arr.length())
                                .map { arr.optString(it, "").trim() }
                                .filter { it.isNotBlank() }.take(3)
                        )
                    }
                }

                // The final text is used only when it was explicitly marked received; otherwise
                // the streamed tokens are used, so a stream that ends without a final event still
                // shows what arrived.
                val aiText = if (receivedFinal.get() == true) finalText.toString() else accumulated.toString()
                // Keyword-based suggestions are used only when followups is still null.
                val suggestionsList = followups.get() ?: suggestFollowUps(aiText)

                // Replace the typing/streaming bubble with the final assistant message — single source of truth.
                aiStore.update { state ->
                    val updated = state.messages.toMutableList()
                    // This finds the streaming bubble if tokens arrived, or the typing placeholder
                    // if none did; the final message takes its index, so the position is kept.
                    val idx = updated.indexOfFirst { it.id == streamingId || it.id == typingId }
                    val finalMsg = AiAssistantMessage(
                        content = aiText.ifBlank { "I couldn\u2019t generate a response." },
                        isUser = false,
                        suggestions = suggestionsList,
                        toolCalls = toolCalls.toList(),
                        records = records.get().orEmpty(),
                        citations = citations.get().orEmpty(),
                    )
                    // If the placeholder has already vanished, the reply is appended instead of
                    // being lost.
                    if (idx >= 0) updated[idx] = finalMsg else updated.add(finalMsg)
                    state.copy(messages = updated, isLoading = false)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled send is not shown as an error bubble.
                throw e
            } catch (e: Exception) {
                val apiErr = e as? ApiException
                val status = apiErr?.statusCode
                // The exception message is capped at 500 characters for the log, and the 400
                // branch below caps it further at 160 for the bubble.
                val serverBody = e.message?.take(500)
                Log.e(
                    "AiPresenter",
                    "AI request failed endpoint=/api/ai/pulse-chat status=$status body=$serverBody",
                    e,
                )
                // Branches are checked in order: a 503 gives "having trouble (HTTP 503)", while a
                // non-API exception has a null status and falls to the generic message.
                val msg = when {
                    status == 401 -> "Session expired — reopen the app to sign in."
                    status == 403 -> "Access denied. You may not be allowed to use Ask Lumina."
                    status == 429 -> "Rate limited — try again in a moment."
                    status == 400 -> "Lumina AI rejected this request (HTTP 400). Server said: " +
                        (serverBody?.take(160) ?: "no detail")
                    status != null && status >= 500 -> "Lumina AI is having trouble (HTTP $status). Try again shortly."
                    else -> "AI temporarily unavailable: ${e.message ?: "network error"}"
                }
                // Both the typing placeholder and every bubble whose id starts with "streaming-"
                // are removed, and the error message is appended at the end with isError set.
                aiStore.update { state ->
                    state.copy(
                        messages = state.messages
                            .filter { it.id != typingId && !it.id.startsWith("streaming-") }
                            .plus(AiAssistantMessage(content = msg, isUser = false, isError = true)),
                        isLoading = false,
                    )
                }
            }
        }
    }

    // Collection is keyed on the flow, so passing a different events flow restarts it.
    LaunchedEffect(events) {
        events.collect(AiEventCollector(aiStore, scope, onSend))
    }

    // Only the three store fields are exposed; the rest of the store state stays private to the
    // presenter.
    return AiState(
        messages = storeState.messages,
        inputText = storeState.inputText,
        isLoading = storeState.isLoading,
    )
}

/**
 * Strips records-rail footprints from the prompt before it becomes a chat-history bubble.
 * Removes "RECORDS-hint: ..." up to the end of its line (whether it follows other text
 * or sits on its own line). Collapses runs of whitespace to a single space so the
 * rendered bubble stays tidy. The prompt sent to the server keeps the hint verbatim.
 */
fun stripRecordsHint(text: String): String {
    // `(^|\s)RECORDS?-hint:[^\n]*` matches either at the very start of a line or after
    // a leading \s. We then collapse multi-space runs so removing the block leaves a
    // clean single-space join.
    return Regex("""(?im)(^|\s)RECORDS?-hint:[^\n]*""").replace(text, "")
        .replace(Regex("""\s{2,}"""), " ")
        .trim()
}

/**
 * Build a conversation history array for the chat request, anchored with a
 * leading context turn.
 */
private fun buildConversationHistory(messages: List<AiAssistantMessage>): JSONArray {
    // The history begins with two fixed turns, a user context turn and an acknowledgement, ahead
    // of the real transcript.
    val history = JSONArray()

    // Leading system context.
    history.put(JSONObject().apply {
        put("author", "user")
        put(
            "body",
            "Context: You are Lumina AI, an assistant for Lumina ERP. " +
                "Be concise and practical."
        )
    })
    history.put(JSONObject().apply {
        put("author", "Lumina AI")
        put("body", "Understood.")
    })

    // Real conversation — skip typing bubbles and blank messages.
    val transcript = messages
        .filter { !it.isTyping && it.content.isNotBlank() }

    // Only the last 20 non-blank, non-typing messages are kept, so the history has at most 22
    // entries. Error bubbles pass this filter and are sent as assistant turns.
    transcript.takeLast(20).forEach { msg ->
        history.put(JSONObject().apply {
            put("author", if (msg.isUser) "user" else "Lumina AI")
            put("body", msg.content)
        })
    }

    return history
}

/**
 * Entries that are not objects are skipped, and a missing success field defaults to true.
 */
private fun parseToolCalls(arr: JSONArray?): List<AiToolCall> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val obj = arr.optJSONObject(i) ?: return@mapNotNull null
        AiToolCall(
            name = obj.optString("name", ""),
            label = obj.optString("label", ""),
            resultLabel = obj.optString("result_label", ""),
            success = obj.optBoolean("success", true),
        )
    }
}

/**
 * "deal" maps to LEAD as well. An entry with an unknown kind or a blank hs_id or label is dropped.
 * Company and domain are optional, and domain is lowercased.
 */
internal fun parseRecords(arr: JSONArray?): List<AiReferencedRecord> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val obj = arr.optJSONObject(i) ?: return@mapNotNull null
        val kind = when (obj.optString("kind", "").lowercase()) {
            "lead", "deal" -> AiReferencedRecord.Kind.LEAD
            "company" -> AiReferencedRecord.Kind.COMPANY
            "contact" -> AiReferencedRecord.Kind.CONTACT
            else -> return@mapNotNull null
        }
        val id = obj.optString("hs_id", "").trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val label = obj.optString("label", "").trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val company = obj.optString("company", "").trim().takeIf { it.isNotEmpty() }
        val domain = obj.optString("domain", "").trim().lowercase().takeIf { it.isNotEmpty() }
        AiReferencedRecord(kind = kind, hsId = id, label = label, companyName = company, domain = domain)
    }
}

/**
 * Citations are deduplicated by uri, keeping the first entry, and the title falls back to the uri.
 * The loop stops at 5, so seven unique entries yield the first five.
 */
internal fun parseCitations(arr: JSONArray?): List<AiCitation> {
    if (arr == null) return emptyList()
    val seen = HashSet<String>()
    val out = ArrayList<AiCitation>(5)
    for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        val uri = obj.optString("uri", "").trim().takeIf { it.isNotEmpty() } ?: continue
        if (!seen.add(uri)) continue
        val title = obj.optString("title", "").trim().ifEmpty { uri }
        out += AiCitation(uri = uri, title = title)
        if (out.size >= 5) break
    }
    return out
}

/** Generate 3 follow-up suggestions based on AI response content. */
private fun suggestFollowUps(aiText: String): List<String> {
    val lower = aiText.lowercase()
    // Checks run in order on substrings, so a reply with both "lead" and "call" gets the lead set,
    // and words like "recall" also match the call set.
    return when {
        lower.contains("lead") || lower.contains("pipeline") ->
            listOf("Show me overdue follow-ups", "Which leads are hottest?", "Find stalled deals")
        lower.contains("call") || lower.contains("phone") ->
            listOf("Summarize today's calls", "Who should I call next?", "Prep the next conversation")
        else ->
            listOf("Tell me more", "What deserves attention?", "Give me a tighter summary")
    }
}
