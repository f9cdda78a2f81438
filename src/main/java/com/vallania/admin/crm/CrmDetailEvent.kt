/*
 * Closed set of lead detail actions. Lead updates and new activities carry raw JSONObject
 * payloads, while stage and activity changes carry ids.
 */
package com.vallania.admin.crm

import org.json.JSONObject

sealed interface CrmDetailEvent {
    data object Refresh : CrmDetailEvent
    data class UpdateLead(val updates: JSONObject) : CrmDetailEvent
    data class ChangeStage(val stageId: Int) : CrmDetailEvent
    data class AddActivity(val activity: JSONObject) : CrmDetailEvent
    data class ToggleActivity(val id: Int, val completed: Boolean) : CrmDetailEvent
}
