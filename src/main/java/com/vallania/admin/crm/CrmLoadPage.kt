/*
 * Fetches one page of leads with the current sort, search and stage filter, then either replaces
 * the list or appends to it. It shares state with the event collector. The hasMore and
 * isLoadingMore it writes are what gate the next LoadMore. On a fresh load it also runs the card
 * reveal animation. The loading flags are cleared only at the very end.
 */
package com.vallania.admin.crm

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import org.json.JSONObject

internal class CrmLoadPage(
    private val repository: CrmRepository,
    private val pageSize: Int,
    private val offset: Int,
    private val append: Boolean,
    private val sortField: MutableState<String>,
    private val sortOrder: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val selectedStageId: MutableState<Int?>,
    private val leads: MutableState<List<JSONObject>>,
    private val totalCount: MutableIntState,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val animationState: MutableState<CrmAnimationState>,
    private val isLoading: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val isRefreshing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val page =
                repository.loadLeadPage(
                    limit = pageSize,
                    offset = offset,
                    sortField = sortField.value,
                    sortOrder = sortOrder.value,
                    search = searchQuery.value,
                    stageId = selectedStageId.value,
                )
            // Appending concatenates onto the current list; otherwise the page becomes the whole
            // list.
            leads.value = if (append) leads.value + page.leads else page.leads
            totalCount.intValue = page.total
            // With a total of 45 and a page size of 20, 40 loaded leads gives true. A third page
            // of 5 reaches 45 and gives false. An empty page also ends paging, even if the server
            // total is larger.
            hasMore.value = page.leads.isNotEmpty() && leads.value.size < page.total
            error.value = null
            if (!append) {
                animationState.value = animationState.value.copy(isEntering = true)
                // Reveal the cards one after another, 60 ms apart.
                (0..10).forEach { index ->
                    delay(60L)
                    animationState.value = animationState.value.copy(staggerStep = index)
                }
            }
        } catch (exception: Exception) {
            // On failure the current leads are left as they were and only the message is shown.
            error.value = exception.message ?: "Failed to load leads"
        } finally {
            // All three flags are reset whichever kind of load started, whether the call succeeded
            // or threw.
            isLoading.value = false
            isLoadingMore.value = false
            isRefreshing.value = false
        }
    }
}
