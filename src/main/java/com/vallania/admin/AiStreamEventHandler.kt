/*
 * Turns each streamed event into effects on state the caller owns. Tokens and final text go into
 * shared builders and the streaming bubble, and tool statuses go into a list. Records, citations
 * and follow-ups go into atomic slots that stay null until their event arrives. An error event
 * ends processing by throwing.
 */
package com.vallania.admin

import android.util.Log
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Handles one server-sent event of a streaming assistant reply.
 */
internal class AiStreamEventHandler(
    private val accumulated: StringBuilder,
    private val toStreamingBubble: (String) -> Unit,
    private val toolCalls: MutableList<AiToolCall>,
    private val receivedFinal: AtomicReference<Boolean?>,
    private val finalText: StringBuilder,
    private val serverRecords: AtomicReference<List<AiReferencedRecord>?>,
    private val serverCitations: AtomicReference<List<AiCitation>?>,
    private val serverFollowups: AtomicReference<List<String>?>,
) : suspend (ApiClient.SseEvent) -> Unit {

    override suspend fun invoke(ev: ApiClient.SseEvent) {
        // Blank event data is parsed as an empty object, so every opt lookup falls back to its
        // default. Non-blank data that is not valid JSON makes JSONObject throw.
        val data = JSONObject(ev.data.ifBlank { "{}" })
        when (ev.event) {
            "token" -> {
                val tk = data.optString("text", "")
                if (tk.isNotEmpty()) {
                    accumulated.append(tk)
                    // Gives the bubble the full text so far, not just the new token.
                    toStreamingBubble(accumulated.toString())
                }
            }
            "status" -> {
                val label = data.optString("label", "")
                val success = data.optBoolean("success", true)
                val name = data.optString("tool", "")
                // Statuses without a label are dropped, and a missing success flag counts as
                // success.
                if (label.isNotBlank()) {
                    toolCalls.add(
                        AiToolCall(
                            name = name,
                            label = label,
                            resultLabel = data.optString("result_label", ""),
                            success = success,
                        ),
                    )
                }
            }
            "final" -> {
                receivedFinal.set(true)
                finalText.setLength(0)
                // Each final event replaces any earlier final text. If it carries no text, the
                // tokens accumulated so far become the final answer.
                finalText.append(data.optString("text", "").ifEmpty { accumulated.toString() })
                toStreamingBubble(finalText.toString())
            }
            "records" -> serverRecords.set(parseRecords(data.optJSONArray("records")))
            "citations" -> serverCitations.set(parseCitations(data.optJSONArray("citations")))
            "followups" -> {
                data.optJSONArray("items")?.let { arr ->
                    if (arr.length() > 0) {
                        // Keeps at most three trimmed non-blank items, so [" a ", "", "b", "c",
                        // "d"] becomes [a, b, c]. A missing or empty array leaves the earlier
                        // value in place.
                        val items = (0 until arr.length())
                            .mapNotNull { i -> arr.optString(i, "").trim().takeIf { s -> s.isNotBlank() } }
                            .take(3)
                        serverFollowups.set(items)
                    }
                }
            }
            "error" -> {
                val msg = data.optString("message", "AI stream error")
                val upstreamDetail = data.optString("detail", "").takeIf { it.isNotBlank() }
                val httpStatus = data.optInt("status", 0)
                Log.e(
                    "AiPresenter",
                    "SSE error event: status=$httpStatus detail=${upstreamDetail?.take(400)} msg=$msg",
                )
                // The exception leaves invoke and reaches whatever drives the stream. Upstream
                // detail is cut to 200 characters in the message and to 400 in the log.
                throw RuntimeException(
                    if (upstreamDetail.isNullOrEmpty()) msg
                    else "$msg — upstream said: ${upstreamDetail.take(200)}",
                )
            }
            "ready", "done" -> Unit
            else -> Unit
        }
    }
}
