/*
 * HTTP calls that return JSONObject bodies; post may omit its body, while put always needs one.
 */
package com.vallania.admin.profile

import org.json.JSONObject

interface ProfileNetworkDataSource {
    suspend fun get(path: String): JSONObject
    suspend fun post(path: String, body: JSONObject? = null): JSONObject
    suspend fun put(path: String, body: JSONObject): JSONObject
    fun hasCookies(): Boolean
    fun requestSessionRefresh()
}
