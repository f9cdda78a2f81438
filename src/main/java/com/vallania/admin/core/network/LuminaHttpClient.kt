/*
 * Suspend contract for JSON HTTP calls that each return a JSONObject. GET, POST and PUT accept
 * allowSessionRefresh, which defaults to false, and DELETE does not.
 */
package com.vallania.admin.core.network

import org.json.JSONObject

interface LuminaHttpClient {
    suspend fun getJson(path: String, allowSessionRefresh: Boolean = false): JSONObject
    suspend fun deleteJson(path: String): JSONObject
    suspend fun postJson(path: String, body: JSONObject? = null, allowSessionRefresh: Boolean = false): JSONObject
    suspend fun putJson(path: String, body: JSONObject, allowSessionRefresh: Boolean = false): JSONObject
}
