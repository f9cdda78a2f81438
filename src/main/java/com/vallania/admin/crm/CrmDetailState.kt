/*
 * Immutable snapshot of the lead detail screen, whose defaults describe the first load: isLoading
 * true, no lead yet.
 */
package com.vallania.admin.crm

import org.json.JSONObject

data class CrmDetailState(
    val lead: JSONObject? = null,
    val stages: List<JSONObject> = emptyList(),
    val activities: List<JSONObject> = emptyList(),
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val error: String? = null,
    val animation: CrmDetailAnimationState = CrmDetailAnimationState()
)
