/*
 * Implements the phone feature's HTTP interface by forwarding each verb to the matching ApiClient
 * call through one wrapper. The wrapper rethrows ApiException as HttpException, passing the status
 * code, the request path and the original exception as cause. Other exceptions pass through
 * unchanged.
 */
package com.vallania.admin.data

import com.vallania.admin.ApiClient
import com.vallania.admin.ApiException
import com.vallania.admin.core.network.HttpException
import com.vallania.admin.core.network.LuminaHttpClient
import org.json.JSONObject

/** The phone feature's [LuminaHttpClient] on [ApiClient]; an HTTP failure becomes [HttpException]. */
class ApiClientHttpClientAdapter : LuminaHttpClient {

    override suspend fun getJson(path: String, allowSessionRefresh: Boolean): JSONObject =
        call(path) { ApiClient.get(path, allowSessionRefresh) }

    /**
     * Delete has no allowSessionRefresh flag to pass on.
     */
    override suspend fun deleteJson(path: String): JSONObject = call(path) { ApiClient.delete(path) }

    override suspend fun postJson(path: String, body: JSONObject?, allowSessionRefresh: Boolean): JSONObject =
        call(path) { ApiClient.post(path, body, allowSessionRefresh) }

    override suspend fun putJson(path: String, body: JSONObject, allowSessionRefresh: Boolean): JSONObject =
        call(path) { ApiClient.put(path, body, allowSessionRefresh) }

    private suspend fun call(path: String, request: suspend () -> JSONObject): JSONObject = try {
        request()
    } catch (e: ApiException) {
        // Keeping the path lets the caller see which endpoint failed.
        throw HttpException(e.statusCode, path, e)
    }
}
