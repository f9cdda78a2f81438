/*
 * Adapts the profile network interface to the shared ApiClient, passing true as the extra flag on
 * every request and forwarding the cookie check and the session-refresh request to it.
 */
package com.vallania.admin.profile

import com.vallania.admin.ApiClient
import org.json.JSONObject

/**
 * [ProfileNetworkDataSource] that delegates every call to [ApiClient].
 */
object DefaultProfileNetworkDataSource : ProfileNetworkDataSource {

    override suspend fun get(path: String): JSONObject = ApiClient.get(path, true)

    override suspend fun post(path: String, body: JSONObject?): JSONObject =
        ApiClient.post(path, body, true)

    override suspend fun put(path: String, body: JSONObject): JSONObject =
        ApiClient.put(path, body, true)

    override fun hasCookies(): Boolean = ApiClient.hasCookies()

    override fun requestSessionRefresh() {
        // When ApiClient has no refresh callback set, this does nothing.
        ApiClient.onRefreshSession?.invoke()
    }
}
