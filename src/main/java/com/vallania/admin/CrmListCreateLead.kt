/*
 * Suspending action that submits the new-lead dialog. It reads the dialog's field states through
 * delegated locals and posts a JSON lead to the CRM leads endpoint. On success it clears the
 * fields, closes the dialog, emits a refresh event and opens the created lead. On failure it logs
 * the error, sets an error message and leaves the entered values in place for a retry. It clears
 * the isCreating flag however the request ends.
 */
package com.vallania.admin

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.vallania.admin.crm.CrmEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

internal class CrmListCreateLead(
    private val events: MutableSharedFlow<CrmEvent>,
    private val onOpenLead: (Int) -> Unit,
    private val stages: List<JSONObject>,
    private val newLeadTitleState: MutableState<String>,
    private val newLeadContactState: MutableState<String>,
    private val newLeadPhoneState: MutableState<String>,
    private val newLeadEmailState: MutableState<String>,
    private val showNewLeadDialogState: MutableState<Boolean>,
    private val createLeadErrorState: MutableState<String>,
    private val isCreatingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var newLeadTitle by newLeadTitleState
        var newLeadContact by newLeadContactState
        var newLeadPhone by newLeadPhoneState
        var newLeadEmail by newLeadEmailState
        var showNewLeadDialog by showNewLeadDialogState
        var createLeadError by createLeadErrorState
        var isCreating by isCreatingState
        try {
            val body = JSONObject()
            val firstStage = stages.firstOrNull()
            body.put("title", newLeadTitle.trim())
            // New leads go to the first stage's id; an empty stage list or a missing id falls back
            // to 1.
            body.put("stage_id", firstStage?.optInt("id", 1) ?: 1)
            if (newLeadContact.isNotBlank()) body.put("contact_name", newLeadContact.trim())
            if (newLeadPhone.isNotBlank()) body.put("phone", newLeadPhone.trim())
            if (newLeadEmail.isNotBlank()) body.put("email", newLeadEmail.trim())
            val response = ApiClient.post("/api/crm/leads", body)
            // When the response has no numeric id, both lookups give 0, so newId ends up 0.
            val newId = response.optInt("id", response.optLong("id", 0).toInt())
            newLeadTitle = ""
            newLeadContact = ""
            newLeadPhone = ""
            newLeadEmail = ""
            showNewLeadDialog = false
            events.emit(CrmEvent.Refresh)
            // Only a positive id is opened, so a response without an id just closes the dialog.
            if (newId > 0) onOpenLead(newId)
        } catch (e: Exception) {
            Log.e("CRM", "Create lead failed", e)
            // The fields are cleared only after the post succeeds, so on failure the user's input
            // stays.
            createLeadError = "Failed to create lead. Please try again."
        }
        // The catch handles every Exception, so this line runs after both success and failure.
        isCreating = false
    }
}
