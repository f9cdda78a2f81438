package com.vallania.admin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws JSONException if any element is not a JSON object.
 */
fun JSONArray.toObjectList(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }
