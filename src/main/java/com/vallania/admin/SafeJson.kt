/*
 * Reads org.json values as trimmed strings, treating absent keys, JSON null and the text "null" as
 * empty.
 */
package com.vallania.admin

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.jsonSafeStr(key: String): String {
    if (!has(key) || isNull(key)) return ""
    val raw = optString(key, "")
    if (raw.equals("null", ignoreCase = true)) return ""
    return raw.trim()
}

fun JSONArray?.toSafeStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            if (isNull(i)) continue
            val item = optString(i, "").trim()
            // Skipped entries shrink the result: [" a ", null, "NULL", ""] yields ["a"].
            if (item.isNotBlank() && !item.equals("null", ignoreCase = true)) {
                add(item)
            }
        }
    }
}
