/*
 * Turns transcription API responses into a socket configuration and transcript snapshots.
 * resolveLiveConfig takes a ready URL or a base from the config endpoint, appends callSid and
 * agentEmail to a base, and otherwise uses a fixed fallback base. fetchSnapshot hands the detail
 * endpoint's transcript object to parseSnapshot, which builds entries from segments or, failing
 * that, from line-split full text.
 */
package com.vallania.admin

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object CallTranscriptionRepository {
  suspend fun resolveLiveConfig(callSid: String, agentEmail: String?): LiveTranscriptionConfig {
    val fallback = "wss://live-transcription.example/ws/browser".trim()
      .takeIf { it.isNotBlank() }
      ?.let { buildSocketUrl(it, callSid, agentEmail) }

    // Any failure while building the path or making the request becomes null, so the fixed
    // fallback base is used instead.
    val apiConfig = runCatching {
      val requestPath = "/api/transcribe/config${
        ApiClient.queryString(
          mapOf(
            "callSid" to callSid,
            "agentEmail" to agentEmail,
          ),
        )
      }"
      ApiClient.get(requestPath, true)
    }.getOrNull()
    val resolvedFromApi = parseSocketUrl(apiConfig, callSid, agentEmail)

    return LiveTranscriptionConfig(resolvedFromApi ?: fallback)
  }

  suspend fun fetchSnapshot(callSid: String): TranscriptSnapshot? {
    val rootJson = runCatching {
      val encoded = URLEncoder.encode(callSid, "UTF-8")
      ApiClient.get("/api/transcribe/detail?callSid=$encoded", true)
    }
      .getOrNull()
      ?: return null

    // Returns null when the request fails or the response lacks a transcript object; a transcript
    // with no text still yields a snapshot with empty entries.
    val transcript = rootJson.optJSONObject("transcript") ?: return null
    return parseSnapshot(transcript)
  }

  internal fun parseSnapshot(transcript: JSONObject): TranscriptSnapshot {
    val entries = parseEntries(transcript)
    val suggestion = transcript.optStringOrNull("live_suggestion")
      ?: transcript.optStringOrNull("suggestion")
      ?: transcript.optStringOrNull("ai_suggestion")
      ?: transcript.optStringOrNull("recommended_response")

    return TranscriptSnapshot(entries = entries, suggestion = suggestion)
  }

  private fun parseSocketUrl(
    payload: JSONObject?,
    callSid: String,
    agentEmail: String?,
  ): String? {
    if (payload == null) {
      return null
    }

    // A direct URL is returned untouched, with no callSid or agentEmail appended, unlike a base.
    val direct = payload.optStringOrNull("websocketUrl")
      ?: payload.optStringOrNull("websocket_url")
      ?: payload.optStringOrNull("wsUrl")
      ?: payload.optStringOrNull("ws_url")
    if (direct != null) {
      return direct
    }

    val base = payload.optStringOrNull("websocketBase")
      ?: payload.optStringOrNull("websocket_base")
      ?: payload.optStringOrNull("wsBase")
      ?: payload.optStringOrNull("ws_base")

    return base?.let { buildSocketUrl(it, callSid, agentEmail) }
  }

  private fun buildSocketUrl(base: String, callSid: String, agentEmail: String?): String {
    val normalizedBase = base.removeSuffix("?").trimEnd('&')
    val params = listOfNotNull(
      "callSid=${URLEncoder.encode(callSid, "UTF-8")}",
      agentEmail?.takeIf { it.isNotBlank() }?.let { email ->
        "agentEmail=${URLEncoder.encode(email, "UTF-8")}"
      },
    )

    if (params.isEmpty()) {
      return normalizedBase
    }

    val joiner = if (normalizedBase.contains("?")) "&" else "?"
    return normalizedBase + joiner + params.joinToString("&")
  }

  private fun parseEntries(transcript: JSONObject): List<CallTranscriptEntry> {
    // Segments may arrive as an array or as a JSON string holding one; unparseable text yields
    // null.
    val segmentsArray = when (val raw = transcript.opt("segments")) {
      is JSONArray -> raw
      is String -> runCatching { JSONArray(raw) }.getOrNull()
      else -> null
    }

    if (segmentsArray != null) {
      val items = mutableListOf<CallTranscriptEntry>()
      for (index in 0 until segmentsArray.length()) {
        val segment = segmentsArray.optJSONObject(index) ?: continue
        // Segments that aren't objects or lack non-blank text are dropped, but index still
        // advances.
        val text = segment.optStringOrNull("text") ?: continue
        val speaker = segment.optStringOrNull("speaker")
          ?: segment.optStringOrNull("participant")
          ?: segment.optStringOrNull("channel")
          ?: "caller"

        // optLong gives 0 for a missing or non-numeric key, so only positive values count; untimed
        // segments get now plus index to keep their input order.
        val timestamp = segment.optLong("timestamp").takeIf { it > 0L }
          ?: segment.optLong("start_ms").takeIf { it > 0L }
          ?: segment.optLong("start").takeIf { it > 0L }
          ?: (System.currentTimeMillis() + index)

        val isFinal = segment.optBoolean("is_final", true)
        // The generated id uses the raw speaker lowercased, not the normalized one: "Agent_1" at
        // timestamp 1500 and index 2 gives "agent_1_1500_2".
        val id = segment.optStringOrNull("id") ?: "${speaker.lowercase(Locale.ROOT)}_${timestamp}_$index"

        items += CallTranscriptEntry(
          id = id,
          speaker = normalizeSpeaker(speaker),
          text = text,
          isFinal = isFinal,
          timestamp = timestamp,
        )
      }

      // distinctBy keeps the first entry per id; if no segment survived, parsing falls through to
      // full text.
      if (items.isNotEmpty()) {
        return items
          .distinctBy { it.id }
          .sortedBy { it.timestamp }
      }
    }

    val fullText = transcript.optStringOrNull("full_text")
      ?: transcript.optStringOrNull("transcription")
      ?: transcript.optStringOrNull("text")

    if (!fullText.isNullOrBlank()) {
      // Blank lines are dropped but still consume an index, so "a\n\nb" yields ids detail_0 and
      // detail_2.
      return fullText.lines().mapIndexedNotNull { index, raw ->
        val line = raw.trim()
        if (line.isBlank()) {
          return@mapIndexedNotNull null
        }

        CallTranscriptEntry(
          id = "detail_${index}",
          speaker = "caller",
          text = line,
          isFinal = true,
          timestamp = System.currentTimeMillis() + index,
        )
      }
    }

    return emptyList()
  }

  private fun normalizeSpeaker(rawSpeaker: String): String {
    val value = rawSpeaker.trim().lowercase(Locale.ROOT)
    // Checks run in order, so a value containing both "agent" and "caller" maps to "agent";
    // unmatched values pass through lowercased.
    return when {
      "agent" in value -> "agent"
      "customer" in value || "caller" in value || "contact" in value -> "caller"
      "participant_0" in value -> "agent"
      "participant_1" in value -> "caller"
      value.isBlank() -> "caller"
      else -> value
    }
  }

  private fun JSONObject.optStringOrNull(key: String): String? {
    // Missing keys and JSON null give null; other values, numbers included, become trimmed
    // strings, with blank treated as absent.
    val value = opt(key) ?: return null
    if (value == JSONObject.NULL) {
      return null
    }

    return value.toString().trim().takeIf { it.isNotBlank() }
  }
}
