/*
 * Fetches path through ApiClient.get and stores the result's string form in ResponseCache under
 * cacheKey. Any exception is logged and swallowed, so a failed fetch skips the cache write.
 */
package com.vallania.admin

import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * Silent background refresh that updates the local cache.
 */
internal class ApiCacheRefresh(
    private val path: String,
    private val cacheKey: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = ApiClient.get(path)
            ResponseCache.put(cacheKey, result.toString())
        } catch (e: Exception) {
            Log.d("Lumina/API", "Background refresh failed for $path: ${e.message}")
        }
    }
}
