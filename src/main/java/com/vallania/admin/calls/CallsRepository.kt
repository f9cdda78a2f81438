/*
 * Fetches the recent calls list, writes each call into the offline cache under the normalized
 * signed-in email, and falls back to that cache when the request throws. The counters and
 * markRecentMissedCallsSeen each reload the list through loadRecentCalls, so each of them can hit
 * the network or the cache. A call counts as missed when its status is no-answer, busy or
 * canceled. Seen keys live in one shared preferences string set, which markCallsSeen only adds to.
 */
package com.vallania.admin.calls

import android.content.Context
import com.vallania.admin.ApiClient
import com.vallania.admin.LuminaApp
import com.vallania.admin.SessionStore
import com.vallania.admin.data.CachedRecentCallEntity
import com.vallania.admin.data.OfflineCacheDao
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recent calls of the signed-in account from the admin API (GET /api/twilio/calls), cached per owner
 * in the offline database and served from there when the network fails. Which missed calls were
 * seen is kept on the device, by [notificationKey].
 */
class CallsRepository(private val dao: OfflineCacheDao?) : CallsDataRepository {

    private val seenPrefs
        get() = LuminaApp.instance.getSharedPreferences("lumina_calls_seen", Context.MODE_PRIVATE)

    override suspend fun loadRecentCalls(pageSize: Int): List<JSONObject> {
        val owner = SessionStore.state.value.email?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
        return try {
            val path = "/api/twilio/calls" + ApiClient.queryString(mapOf("pageSize" to pageSize.toString()))
            // take(pageSize) caps the list even if the server returns more. The cache upsert is
            // skipped when there is no owner or no dao.
            ApiClient.get(path).optJSONArray("calls").toObjectList().take(pageSize).also { calls ->
                owner?.let { dao?.upsertRecentCalls(calls.map { call -> call.toCachedRecentCall(it) }) }
            }
        } catch (error: Throwable) {
            // Offline: the owner's cached calls, or the network error when nothing is cached.
            val cached = owner?.let { dao?.getRecentCalls(it) }.orEmpty()
            if (cached.isEmpty()) throw error
            // Cached rows keep the raw call JSON in payload, so offline callers get the same
            // object shape as online ones.
            cached.take(pageSize).map { JSONObject(it.payload) }
        }
    }

    override suspend fun markCallsSeen(calls: List<JSONObject>) {
        // The new keys are joined to the stored set, so duplicate keys collapse.
        val seen = seenPrefs.getStringSet(KEY_SEEN, emptySet()).orEmpty() + calls.map { it.notificationKey() }
        seenPrefs.edit().putStringSet(KEY_SEEN, seen).apply()
    }

    override suspend fun countUnseenMissedCalls(pageSize: Int): Int {
        val seen = seenPrefs.getStringSet(KEY_SEEN, emptySet()).orEmpty()
        // The seen set is read before the reload, and only missed calls whose key is absent from
        // it are counted.
        return loadRecentCalls(pageSize).count { it.isMissed() && it.notificationKey() !in seen }
    }

    override suspend fun countMissedCalls(pageSize: Int): Int = loadRecentCalls(pageSize).count { it.isMissed() }

    override suspend fun markRecentMissedCallsSeen(pageSize: Int) =
        markCallsSeen(loadRecentCalls(pageSize).filter { it.isMissed() })

    private companion object {
        const val KEY_SEEN = "seen_call_keys"
    }
}

/**
 * A null or missing "calls" array yields an empty list instead of failing.
 */
private fun JSONArray?.toObjectList(): List<JSONObject> {
    val result = mutableListOf<JSONObject>()
    if (this == null) return result
    for (i in 0 until length()) result.add(getJSONObject(i))
    return result
}

private fun JSONObject.toCachedRecentCall(ownerEmail: String): CachedRecentCallEntity {
    val from = optString("from", "")
    val to = optString("to", "")
    val direction = optString("direction", "")
    // The phone is the other party. It is the from number for any direction starting with
    // "inbound" (for example "outbound-api" picks to).
    val phone = if (direction.startsWith("inbound")) from else to
    val sid = optString("sid", phone.ifBlank { hashCode().toString() })
    return CachedRecentCallEntity(
        ownerEmail = ownerEmail,
        callSid = sid,
        fromNumber = from,
        toNumber = to,
        normalizedPhone = phone.filter { it.isDigit() },
        direction = direction,
        status = optString("status", ""),
        durationSeconds = optString("duration", "0").toIntOrNull() ?: 0,
        createdAt = optString("dateCreated", ""),
        updatedAt = System.currentTimeMillis(),
        payload = toString(),
    )
}

private fun JSONObject.isMissed(): Boolean =
    when (optString("status", "")) {
        "no-answer", "busy", "canceled" -> true
        else -> false
    }

/**
 * A call without a sid is keyed as "dateCreated|from|to|status". Two sid-less calls that match on
 * all four fields share one seen key.
 */
private fun JSONObject.notificationKey(): String =
    optString("sid", "").ifBlank {
        "${optString("dateCreated", "")}|${optString("from", "")}|${optString("to", "")}|${optString("status", "")}"
    }
