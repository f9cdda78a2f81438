/*
 * Immutable state for the CRM screen: tab and kanban mode, loaded lead and stage JSON, paging and
 * loading flags, error text, and search, stage and sort filters. The defaults start in a loading
 * state, sorted by updated_at descending, with hasMore true.
 */
package com.vallania.admin.crm

import org.json.JSONObject

data class CrmState(
    val selectedTab: Int = 0,
    val kanbanMode: Boolean = false,
    val selectedLeadId: Int? = null,
    val leads: List<JSONObject> = emptyList(),
    val stages: List<JSONObject> = emptyList(),
    val totalCount: Int = 0,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val selectedStageId: Int? = null,
    val sortField: String = "updated_at",
    val sortOrder: String = "desc",
    val hasMore: Boolean = true,
    val animation: CrmAnimationState = CrmAnimationState(),
)
