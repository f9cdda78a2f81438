/*
 * Waits out a short typing pause, then asks the CRM leads endpoint for at most five matches to the
 * query and publishes them into the shared Compose states. The searching flag is raised only after
 * the delay, so a coroutine cancelled during the pause never shows it. Results are replaced
 * wholesale and become empty on any failure.
 */
package com.vallania.admin

import android.util.Log
import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class QuickNoteLeadSearch(
    private val query: String,
    private val isSearching: MutableState<Boolean>,
    private val searchResults: MutableState<List<LeadSearchResult>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Debounce typing before hitting the API
        delay(300)
        isSearching.value = true
        try {
            // Encoding stops spaces, ampersands and other reserved characters in the query from
            // breaking the URL parameters.
            val encoded = URLEncoder.encode(query, "UTF-8")
            val data = ApiClient.get("/api/crm/leads?search=$encoded&limit=5")
            val arr = data.optJSONArray("leads")
            val leads = mutableListOf<LeadSearchResult>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    leads.add(
                        LeadSearchResult(
                            obj.optInt("id"),
                            obj.optString("title", "Untitled"),
                            obj.optString("contact_name", ""),
                            obj.optString("company_name", ""),
                        )
                    )
                }
            }
            searchResults.value = leads
        } catch (e: Exception) {
            Log.w("QuickNote", "Lead search failed", e)
            searchResults.value = emptyList()
        } finally {
            // Runs on success, failure and cancellation alike, so the searching flag is always
            // lowered.
            isSearching.value = false
        }
    }
}
