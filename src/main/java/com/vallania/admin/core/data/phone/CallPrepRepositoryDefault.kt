/*
 * Builds call-prep notes by asking the AI chat endpoint for talking points, context and sentiment.
 * prep sends one system prompt and one user message naming the contact and phone, then turns the
 * fields of the reply into a CallPrep.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.model.phone.CallPrep
import com.vallania.admin.core.network.LuminaHttpClient
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls `/api/ai/pulse-chat` with a call-prep prompt. A missing "talkingPoints" array
 * yields an empty list; blank talking points are dropped and a blank context or
 * sentiment becomes null.
 */
class CallPrepRepositoryDefault(
    private val http: LuminaHttpClient,
) : CallPrepRepository {
    override fun prep(contactId: String, phone: String): Flow<Async<CallPrep>> = asyncFlow(
        errorMessageId = UiMessage.ERR_GENERIC,
    ) {
        val system = """You are a call-prep assistant. Produce three concise talking points (one sentence each), an optional one-line context summary, and an optional sentiment label (positive | neutral | negative) for the contact about to be called. Respond as JSON: {"talkingPoints":[...],"recentContext":"","sentiment":""}."""
        val body = JSONObject().apply {
            put("system", system)
            // messages holds a single user turn. contactId and phone are placed in its text, and
            // JSONObject escapes them when the body is written.
            put("messages", JSONArray().put(
                JSONObject().apply {
                    put("role", "user")
                    put("content", "Prepare for a call to contactId=$contactId at phone=$phone.")
                },
            ))
        }
        val resp = http.postJson(
            path = "/api/ai/pulse-chat",
            body = body,
        )
        // Each entry is read as a string, so non-string values become their text, and blank
        // entries are then dropped. For example, ["Ask about renewal", " ", 42] gives ["Ask about
        // renewal", "42"].
        val talkingPoints = buildList {
            val arr = resp.optJSONArray("talkingPoints")
            if (arr != null) for (i in 0 until arr.length()) add(arr.optString(i, ""))
        }.filter { it.isNotBlank() }
        // contactId is copied from the argument, not taken from the reply.
        CallPrep(
            contactId = contactId,
            talkingPoints = talkingPoints,
            recentContext = resp.optString("recentContext", "").takeIf { it.isNotBlank() },
            sentiment = resp.optString("sentiment", "").takeIf { it.isNotBlank() },
        )
    }
}
