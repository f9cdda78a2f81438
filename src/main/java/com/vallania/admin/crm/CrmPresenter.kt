/*
 * Keeps the CRM screen's remembered state and returns it as one CrmState snapshot on each
 * composition. On first composition it loads the stages, turning each into a JSONObject with id,
 * name and color, then requests the first page of leads. Later page loads come from three sources:
 * a debounced search change, a change of stage, sort or order, and events handed to
 * CrmEventCollector, which receives loadPage along with the filter and selection states.
 */
package com.vallania.admin.crm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.vallania.admin.LuminaApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

@Composable
fun CrmPresenter(
    events: Flow<CrmEvent>,
    repository: CrmRepository = remember { LuminaApp.appContainerOrNull?.crmRepository ?: CrmRepository(null) }
): CrmState {
    val scope = rememberCoroutineScope()
    val selectedTab = remember { mutableIntStateOf(0) }
    val kanbanMode = remember { mutableStateOf(false) }
    val selectedLeadId = remember { mutableStateOf<Int?>(null) }
    val leads = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val stages = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val totalCount = remember { mutableIntStateOf(0) }
    val isLoading = remember { mutableStateOf(true) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    val stage = remember { mutableStateOf<Int?>(null) }
    val sort = remember { mutableStateOf("updated_at") }
    val order = remember { mutableStateOf("desc") }
    val hasMore = remember { mutableStateOf(true) }
    val anim = remember { mutableStateOf(CrmAnimationState()) }
    val isRefreshing = remember { mutableStateOf(false) }

    val pageSize = 50

    // When appending, the offset is the number of leads already held; otherwise it is 0. With 50
    // leads loaded, an append asks for offset 50. Only one flag is raised: isLoadingMore for
    // appends, isRefreshing when replacing a non-empty list, and isLoading otherwise.
    val loadPage: (Boolean) -> Job = remember(scope, repository) { { append: Boolean ->
        val offset = if (append) leads.value.size else 0
        if (append) isLoadingMore.value = true else if (leads.value.isNotEmpty()) isRefreshing.value = true else isLoading.value = true
        scope.launch(
            block = CrmLoadPage(repository, pageSize, offset, append, sort, order,
                search, stage, leads, totalCount, hasMore, error, anim,
                isLoading, isLoadingMore, isRefreshing)
        )
    } }

    // Errors from loading or mapping the stages are swallowed, so the first page still loads, with
    // an empty stage list.
    LaunchedEffect(Unit) {
        try {
            val stageEntities = repository.loadStages()
            try {
                stages.value = stageEntities.map {
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                        .put("color", it.color)
                }
            } catch (_: Exception) { }
        } catch (_: Exception) { }
        loadPage(false)
    }
    // Debounce search input before reloading.
    LaunchedEffect(search.value) { if (!isLoading.value) { delay(300); loadPage(false) } }
    // This effect and the search effect also run on first composition. At that point isLoading is
    // still true, so both skip, and the initial load comes only from the Unit effect.
    LaunchedEffect(stage.value, sort.value, order.value) { if (!isLoading.value) loadPage(false) }

    LaunchedEffect(events) {
        events.collect(CrmEventCollector(loadPage,
            selectedTab, kanbanMode, selectedLeadId, hasMore, isLoadingMore, search, stage, sort, order))
    }

    // Reading the values here means a change to any of these states recomposes the caller.
    return CrmState(selectedTab.intValue, kanbanMode.value,
        selectedLeadId.value, leads.value, stages.value,
        totalCount.intValue, isLoading.value, isRefreshing.value, isLoadingMore.value, error.value,
        search.value, stage.value, sort.value, order.value, hasMore.value, anim.value)
}
