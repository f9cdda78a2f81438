/*
 * Backs voicemail with the twilio recordings endpoints: the listing streams through asyncFlow,
 * while mark-played and delete are one-shot calls whose exceptions runCatching turns into a failed
 * Result.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.Voicemail
import com.vallania.admin.core.network.LuminaHttpClient
import com.vallania.admin.core.network.toJsonObjectList
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

class VoicemailRepositoryDefault(
    private val http: LuminaHttpClient,
) : VoicemailRepository {

    override fun recordings(limit: Int): Flow<Async<List<Voicemail>>> =
        asyncFlow("err.load.voicemail") {
            // The limit is sent as the pageSize query parameter.
            val resp = http.getJson("/api/twilio/recordings?pageSize=$limit")
            resp.optJSONArray("recordings").toJsonObjectList().map(JSONObject::toVoicemail)
        }

    override suspend fun markPlayed(sid: String): Result<Unit> =
        runCatching {
            // The trailing Unit discards the response so the block's type matches Result<Unit>.
            http.postJson("/api/twilio/recordings/$sid/played", JSONObject().put("played", true)); Unit
        }

    override suspend fun delete(sid: String): Result<Unit> =
        runCatching { http.deleteJson("/api/twilio/recordings/$sid"); Unit }
}
