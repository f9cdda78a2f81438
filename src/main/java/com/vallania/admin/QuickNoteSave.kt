/*
 * Posts the trimmed note text to the CRM notes endpoint, plus the selected lead's id when one is
 * chosen. Only after the post returns without throwing does it close the overlay, flag success and
 * clear the text, lead search and results. On failure the form keeps its contents.
 */
package com.vallania.admin

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class QuickNoteSave(
    private val noteText: MutableState<String>,
    private val selectedLead: MutableState<LeadSearchResult?>,
    private val isOpen: MutableState<Boolean>,
    private val showSuccess: MutableState<Boolean>,
    private val leadSearch: MutableState<String>,
    private val searchResults: MutableState<List<LeadSearchResult>>,
    private val isSaving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val body = JSONObject().apply {
                put("body_html", noteText.value.trim())
                // With no lead selected, the key is left out entirely rather than sent as null.
                selectedLead.value?.let { put("lead_id", it.id) }
            }
            ApiClient.post("/api/crm/notes", body)

            // Close the overlay and reset the form after a successful save
            isOpen.value = false
            showSuccess.value = true
            noteText.value = ""
            leadSearch.value = ""
            selectedLead.value = null
            searchResults.value = emptyList()
        } catch (e: Exception) {
            Log.e("QuickNote", "Failed to save note", e)
        } finally {
            // Cleared on every exit path, whether the save succeeded or failed.
            isSaving.value = false
        }
    }
}
