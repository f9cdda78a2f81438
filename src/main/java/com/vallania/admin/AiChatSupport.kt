package com.vallania.admin

import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumErrorSource
import org.json.JSONArray
import org.json.JSONObject

/**
 * Build a canonical ai-chat service request: flat prompt/message, optional channel, and optional
 * conversation history for multi-turn context.
 */
internal fun buildAiChatRequest(
    prompt: String,
    channel: String? = null,
    history: org.json.JSONArray? = null,
): JSONObject {
    val payload = JSONObject()
    // The same prompt goes under both "message" and "prompt"; keep them identical.
    payload.put("message", prompt)
    payload.put("prompt", prompt)
    // A null or blank channel leaves the key out entirely.
    channel?.takeIf { it.isNotBlank() }?.let { payload.put("channel", it) }
    if (history != null) payload.put("history", history)
    return payload
}

/**
 * Best-effort key scanner for AI chat responses. Tries canonical keys first, then
 * nested containers, then any remaining property. Returns the normalized text and
 * the key it was found under.
 */
internal fun extractAiChatText(payload: JSONObject): AiChatText {
    val canonicalKeys = listOf(
        "reply",
        "response",
        "message",
        "text",
        "content",
        "answer",
        "output",
        "completion",
    )
    val containerKeys = listOf(
        "data",
        "result",
        "payload",
        "body",
        "choice",
        "choices",
        "messages",
        "output",
        "content",
    )

    // Keys are tried in list order, so "reply" wins over "message" when both hold text.
    for (key in canonicalKeys) {
        val text = extractAiChatTextFromValue(payload.opt(key))
        if (text != null) return AiChatText(text, key)
    }
    // "output" and "content" were already tried above and give the same null here.
    for (key in containerKeys) {
        if (!payload.has(key)) continue
        val text = extractAiChatTextFromValue(payload.opt(key))
        if (text != null) return AiChatText(text, key)
    }
    // JSONObject key order is not guaranteed, so the fallback pick may differ between equal
    // payloads.
    val dynamicKeys = payload.keys()
    while (dynamicKeys.hasNext()) {
        val key = dynamicKeys.next()
        val text = extractAiChatTextFromValue(payload.opt(key))
        if (text != null) return AiChatText(text, key)
    }
    return AiChatText(null, null)
}

/**
 * Numbers, booleans and JSON null give null; objects recurse through extractAiChatText.
 */
private fun extractAiChatTextFromValue(value: Any?): String? {
    if (value == null) return null
    when (value) {
        is String -> return value.trim().takeIf { it.isNotEmpty() }
        is JSONObject -> return extractAiChatText(value).text
        is JSONArray -> {
            val parts = mutableListOf<String>()
            for (i in 0 until value.length()) {
                val part = extractAiChatTextFromValue(value.opt(i))
                if (part != null) parts.add(part)
            }
            // Non-empty parts are joined by newlines, e.g. ["a", " ", {"text":"b"}] gives "a\nb".
            return parts.joinToString("\n").trim().takeIf { it.isNotEmpty() }
        }
    }
    return null
}

/**
 * Reports a response whose schema this client cannot parse. Only the surface name and
 * response key names are recorded - never values.
 */
internal fun reportAiContractMismatch(surface: String, payload: JSONObject) {
    // Only the surface name and key names are attached, never payload values.
    GlobalRumMonitor.get().addError(
        "AI response missing readable text",
        RumErrorSource.SOURCE,
        IllegalStateException("AI response contract mismatch"),
        mapOf(
            "ai.surface" to surface,
            "ai.response_keys" to payloadTopLevelKeys(payload),
        ),
    )
}

private fun payloadTopLevelKeys(payload: JSONObject): String {
    val keys = mutableListOf<String>()
    val it = payload.keys()
    while (it.hasNext()) keys.add(it.next())
    // Sorted so the same key set always reports the same string, e.g. "text,data" becomes
    // "data,text".
    return keys.sorted().joinToString(",")
}
