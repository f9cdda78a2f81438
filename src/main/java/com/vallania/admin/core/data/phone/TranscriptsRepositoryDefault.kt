/*
 * Loads call transcripts from the transcribe endpoints and maps the JSON into model objects. Both
 * methods run their request inside asyncFlow with the same error key, so list and detail failures
 * are reported under one key.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.TranscriptDetail
import com.vallania.admin.core.model.phone.TranscriptSummary
import com.vallania.admin.core.network.LuminaHttpClient
import com.vallania.admin.core.network.toJsonObjectList
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

class TranscriptsRepositoryDefault(
    private val http: LuminaHttpClient,
) : TranscriptsRepository {

    override fun recent(limit: Int): Flow<Async<List<TranscriptSummary>>> =
        asyncFlow("err.load.transcripts") {
            val resp = http.getJson("/api/transcribe/history?limit=$limit")
            // The summaries come from the response's transcripts array, turned into JSON objects
            // and mapped one by one in order.
            resp.optJSONArray("transcripts").toJsonObjectList().map(JSONObject::toTranscriptSummary)
        }

    override fun byCallSid(callSid: String): Flow<Async<TranscriptDetail>> =
        asyncFlow("err.load.transcripts") {
            val resp = http.getJson("/api/transcribe/detail?callSid=$callSid")
            // The detail may be wrapped in a "transcript" object or returned bare.
            val inner = resp.optJSONObject("transcript") ?: resp
            inner.toTranscriptDetail()
        }
}
