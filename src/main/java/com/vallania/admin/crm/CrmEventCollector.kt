/*
 * Turns each CRM screen event into writes on shared Compose state or into a page load. Only
 * Refresh and LoadMore start a load; search, stage and sort events only store their new values.
 * The boolean given to loadPage chooses between replacing the list (false) and appending to it
 * (true).
 */
package com.vallania.admin.crm

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class CrmEventCollector(
    private val loadPage: (Boolean) -> Job,
    private val selectedTab: MutableIntState,
    private val kanbanMode: MutableState<Boolean>,
    private val selectedLeadId: MutableState<Int?>,
    private val hasMore: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val selectedStageId: MutableState<Int?>,
    private val sortField: MutableState<String>,
    private val sortOrder: MutableState<String>,
) : FlowCollector<CrmEvent> {
    override suspend fun emit(value: CrmEvent) {
        when (value) {
            is CrmEvent.ChangeTab -> {
                selectedTab.intValue = value.index
                // Tab 0 is the only tab where kanban mode and a selected lead are kept; any other
                // tab turns kanban off and clears the selection.
                if (value.index != 0) {
                    kanbanMode.value = false
                    selectedLeadId.value = null
                }
            }

            is CrmEvent.SetKanbanMode -> kanbanMode.value = value.enabled
            is CrmEvent.SelectLead -> {
                selectedLeadId.value = value.leadId
                // Selecting a lead always switches back to tab 0, even when the id is null.
                selectedTab.intValue = 0
            }

            CrmEvent.Refresh -> loadPage(false)
            // A load-more is ignored when no further pages remain or one is already running, so
            // the same offset is not requested twice.
            CrmEvent.LoadMore -> if (hasMore.value && !isLoadingMore.value) loadPage(true)
            is CrmEvent.UpdateSearch -> searchQuery.value = value.query
            is CrmEvent.SelectStage -> selectedStageId.value = value.stageId
            is CrmEvent.UpdateSort -> {
                sortField.value = value.field
                sortOrder.value = value.order
            }
        }
    }
}
