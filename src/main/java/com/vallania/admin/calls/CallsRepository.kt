package com.vallania.admin.calls

import com.vallania.admin.data.CachedRecentCallEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list rather than throwing.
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
    // Inbound calls match on the caller, all others on the callee, so the direction string must
    // start with "inbound" to use "from".
    val phone = if (direction.startsWith("inbound")) from else to
    val sid = optString("sid", phone.ifBlank { hashCode().toString() })
    return CachedRecentCallEntity(
        ownerEmail = ownerEmail,
        sid = sid,
        fromPhone = from,
        toPhone = to,
        matchedPhone = phone.filter { it.isDigit() },
        direction = direction,
        status = optString("status", ""),
        durationSeconds = optString("duration", "0").toIntOrNull() ?: 0,
        dateCreated = optString("dateCreated", ""),
        cachedAt = System.currentTimeMillis(),
        rawJson = toString(),
    )
}

private fun JSONObject.isMissed(): Boolean =
    when (optString("status", "")) {
        "no-answer", "busy", "canceled" -> true
        else -> false
    }

/**
 * Calls without a sid are keyed by time, both parties and status joined with "|".
 */
private fun JSONObject.notificationKey(): String =
    optString("sid", "").ifBlank {
        "${optString("dateCreated", "")}|${optString("from", "")}|${optString("to", "")}|${optString("status", "")}"
    }
