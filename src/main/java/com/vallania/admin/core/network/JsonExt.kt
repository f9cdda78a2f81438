/*
 * Null-tolerant JSON helpers: an array becomes a list of objects, and null or blank string values
 * become Kotlin null.
 */
package com.vallania.admin.core.network

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.toJsonObjectList(): List<JSONObject> = buildList {
    if (this@toJsonObjectList == null) return@buildList
    for (index in 0 until length()) {
        // An entry that is not an object is skipped rather than failing the whole list.
        runCatching { getJSONObject(index) }.getOrNull()?.let(::add)
    }
}

fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key, "").ifBlank { null }
