/*
 * Applies lead-detail screen events for one lead by calling the CRM API and writing the results
 * into Compose states shared with the caller. The stage, lead and new-activity events set isSaving
 * around their call, and all four API events clear error on success. On failure they log the
 * exception and store text from saveErrorMessage instead. Refresh just runs loadData. A
 * collector's emit runs once per event in emission order, so each event finishes before the next
 * starts.
 */
package com.vallania.admin.crm

import android.util.Log

import androidx.compose.runtime.MutableState

import com.vallania.admin.ApiClient

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

internal class CrmDetailEventCollector(
    private val loadData: suspend () -> Unit,
    private val leadId: Int,
    private val isSaving: MutableState<Boolean>,
    private val lead: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val activities: MutableState<List<JSONObject>>
) : FlowCollector<CrmDetailEvent> {
    override suspend fun emit(event: CrmDetailEvent) {
        when (event) {
            CrmDetailEvent.Refresh -> loadData()
            is CrmDetailEvent.ChangeStage -> {
                isSaving.value = true
                try {
                    // Only stage_id is sent, so the cached lead is patched locally instead of
                    // being fetched again.
                    ApiClient.put("/api/crm/leads/$leadId", JSONObject().put("stage_id", event.stageId))
                    // The lead is updated in place, then written back to the state
                    lead.value?.put("stage_id", event.stageId)
                    lead.value = lead.value
                    error.value = null
                } catch (e: Exception) {
                    Log.e("CrmDetailPresenter", "ChangeStage failed lead=$leadId stage=${event.stageId}", e)
                    error.value = saveErrorMessage(e, "change stage")
                }
                // This sits after the try/catch, so the flag is cleared whether the save succeeded
                // or a caught exception was reported.
                isSaving.value = false
            }
            is CrmDetailEvent.UpdateLead -> {
                isSaving.value = true
                try {
                    ApiClient.put("/api/crm/leads/$leadId", event.updates)
                    // The lead is fetched again after saving, so the state holds the server's full
                    // record rather than only the submitted fields.
                    lead.value = ApiClient.get("/api/crm/leads/$leadId")
                    error.value = null
                } catch (e: Exception) {
                    Log.e("CrmDetailPresenter", "UpdateLead failed lead=$leadId", e)
                    error.value = saveErrorMessage(e, "save")
                }
                isSaving.value = false
            }
            is CrmDetailEvent.ToggleActivity -> {
                // Unlike the other save branches, this one does not touch isSaving.
                try {
                    ApiClient.put(
                        "/api/crm/activities/${event.id}",
                        JSONObject().put("completed", event.completed)
                    )
                    // map builds a new list, so the state gets a new value even though the
                    // matching object is changed in place. An activity without an "id" reads as 0
                    // and only matches event id 0.
                    activities.value = activities.value.map {
                        if (it.optInt("id") == event.id) it.put("completed", event.completed)
                        it
                    }
                    error.value = null
                } catch (e: Exception) {
                    Log.e("CrmDetailPresenter", "ToggleActivity failed id=${event.id}", e)
                    error.value = saveErrorMessage(e, "update activity")
                }
            }
            is CrmDetailEvent.AddActivity -> {
                isSaving.value = true
                try {
                    // lead_id is put onto event.activity itself before it is posted.
                    ApiClient.post("/api/crm/activities", event.activity.put("lead_id", leadId))
                    val actRes = ApiClient.get("/api/crm/activities?lead_id=$leadId")
                    // If the response has no "activities" array, the list is set to empty.
                    activities.value = actRes.optJSONArray("activities")?.toObjectList() ?: emptyList()
                    error.value = null
                } catch (e: Exception) {
                    Log.e("CrmDetailPresenter", "AddActivity failed lead=$leadId", e)
                    error.value = saveErrorMessage(e, "add activity")
                }
                isSaving.value = false
            }
        }
    }
}
