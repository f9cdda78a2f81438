/*
 * Measures the cache directory, clears the WebView cache and deletes the directory's contents,
 * then posts the freed size as a snackbar message.
 */
package com.vallania.admin

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SettingsClearCache(
    private val context: Context,
    private val snackMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val cacheFolder = context.cacheDir
        val sizeBefore = withContext(Dispatchers.IO) { getDirSize(cacheFolder) }
        // Created outside the IO blocks because a WebView must be built on the UI thread.
        val webView = WebView(context)
        webView.clearCache(true)
        webView.destroy()
        withContext(Dispatchers.IO) {
            cacheFolder.listFiles()?.forEach { file -> file.deleteRecursively() }
        }
        val sizeAfter = withContext(Dispatchers.IO) { getDirSize(cacheFolder) }
        // For example, 5 MB before and 1 MB after yields 4 MB.
        val freed = sizeBefore - sizeAfter
        snackMessage.value = "Cache cleared (${formatFileSize(freed)} freed)"
    }
}
