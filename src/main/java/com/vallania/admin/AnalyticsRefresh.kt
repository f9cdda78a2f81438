package com.vallania.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Hides the analytics content, reloads the data and then shows the content again.
internal class AnalyticsRefresh(
    private val contentVisible: MutableState<Boolean>,
    private val data: MutableState<AnalyticsData>,
    private val isRefreshing: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Content is hidden for a short delay before and after the reload, so it is never shown
        // half-updated.
        contentVisible.value = false
        // With both 50 ms pauses, the content stays hidden for at least 100 ms plus the load time.
        delay(50)
        // If loadData throws, the steps after it are skipped, and isRefreshing and contentVisible
        // are left as they were.
        loadData(data)
        // Refreshing is cleared only after loadData returns.
        isRefreshing.value = false
        delay(50)
        contentVisible.value = true
    }
}
