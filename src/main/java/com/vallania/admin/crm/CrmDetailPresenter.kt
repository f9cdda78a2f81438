/*
 * Presents one CRM lead as a composable state holder: it loads the pipeline stages, the lead and
 * its activities, then turns a flow of detail events into server writes. All data sits in
 * remembered Compose states, and each recomposition repackages them into a CrmDetailState. One
 * effect runs loadData whenever the lead id changes. A second effect collects events, sets
 * isSaving around each write, and routes any failure through saveErrorMessage into the shared
 * error field.
 */
package com.vallania.admin.crm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.vallania.admin.ApiClient
import com.vallania.admin.ApiException
import com.vallania.admin.LuminaApp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "CrmDetailPresenter"

@Composable
fun CrmDetailPresenter(
    leadId: Int,
    events: Flow<CrmDetailEvent>,
    repository: CrmRepository = remember { LuminaApp.appContainerOrNull?.crmRepository ?: CrmRepository(null) }
): CrmDetailState {
    val scope = rememberCoroutineScope()
    var lead by remember { mutableStateOf<JSONObject?>(null) }
    var stages by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var activities by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var animationState by remember { mutableStateOf(CrmDetailAnimationState()) }

    // Keyed on repository and leadId, so the lambda is rebuilt with the current id and never
    // fetches a previous lead.
    val loadData: suspend () -> Unit = remember(repository, leadId) {
        suspend {
            isLoading = true
            try {
                // Stages are fetched once and kept across reloads, so the reload after a status
                // change skips them. If the repository returns an empty list, the next load asks
                // again.
                if (stages.isEmpty()) {
                    stages = repository.loadStages().map { s ->
                        JSONObject().put("id", s.id).put("name", s.name).put("color", s.color)
                    }
                }
                val leadResponse = ApiClient.get("/api/crm/leads/$leadId")
                lead = leadResponse
                val actResponse = ApiClient.get("/api/crm/activities?lead_id=$leadId")
                activities = actResponse.optJSONArray("activities")?.toObjectList() ?: emptyList()
                // The error is cleared only after both requests succeed, so a failed reload leaves
                // the old message visible.
                error = null
                
                // Animation sequencing
                animationState = animationState.copy(isVisible = true)
                // Sequence through elements for staggered animation
                for (i in 0..8) {
                    // Nine steps of 50 ms set index 0 through 8, which takes about 450 ms. Because
                    // the finally block runs afterwards, isLoading stays true until the stagger
                    // ends.
                    delay(50L)
                    animationState = animationState.copy(index = i)
                }
            } catch (e: Exception) {
                // Network, parsing and repository failures all land here. The raw message is shown
                // rather than the mapped one from saveErrorMessage.
                error = e.message ?: "Failed to load lead details"
            } finally {
                isLoading = false
            }
        }
    }

    // A new leadId cancels the running load and starts one for the new lead.
    LaunchedEffect(leadId) { loadData() }

    // Keyed on leadId too, so requests go to the lead on screen.
    LaunchedEffect(events, leadId) {
        // Events are handled one after another. A handler's network call suspends collection, so
        // later events wait until it finishes.
        events.collect { event ->
             when (event) {
                    is CrmDetailEvent.ChangeStatus -> {
                        // An event that arrives while a save is in flight is dropped, not queued.
                        if (isSaving) return@collect
                        isSaving = true
                        try {
                            ApiClient.putNullable("/api/crm/leads/$leadId", JSONObject().put("status", event.status))
                            // After a status change the whole lead and its activities are
                            // reloaded, so the screen shows the server's copy rather than a local
                            // patch.
                            loadData()
                        } catch (e: Exception) {
                            error = saveErrorMessage(e, "save the status")
                        } finally {
                            isSaving = false
                        }
                    }
                    is CrmDetailEvent.UpdateNotes -> {
                        if (isSaving) return@collect
                        isSaving = true
                        try {
                            // Notes are recorded as a "note" activity on the lead. The local lead
                            // object is then patched with the new text.
                            ApiClient.insertNullable("/api/crm/activities", JSONObject().put("lead_id", leadId).put("type", "note").put("title", "Notes updated").put("description", event.notes))
                            lead?.put("notes", event.notes)
                        } catch (e: Exception) {
                            error = saveErrorMessage(e, "save the note")
                        } finally {
                            isSaving = false
                        }
                    }
                    is CrmDetailEvent.ConvertToWorkOrder -> {
                        if (isSaving) return@collect
                        isSaving = true
                        try {
                            // Server-side convert
                            val result = ApiClient.postNullable(
                                "/api/crm/convert/$leadId",
                                JSONObject()
                            )
                            // Conversion updates local state instead of reloading. The status
                            // becomes "won", and an activity quoting the response's wo_number is
                            // appended.
                            lead?.put("status", "won")
                            // A new list is assigned rather than mutating the old one, so the
                            // state change is observed.
                            activities = (activities.toMutableList().apply {
                                    add(JSONObject()
                                        .put("type", "conversion")
                                        .put("title", "Converted to work order")
                                        .put("description", "Work order ${result.optString("wo_number")} created")
                                    )
                                })
                        } catch (e: Exception) {
                            error = saveErrorMessage(e, "convert this lead to a work order")
                        } finally {
                            isSaving = false
                        }
                    }
                }
        }
    }

    return CrmDetailState(
        lead = lead,
        stages = stages,
        activities = activities,
        isLoading = isLoading,
        isSaving = isSaving,
        error = error,
        animation = animationState
    )
}



/**
 * Maps a save failure to a user-facing message that preserves the cause.
 *
 * Known HTTP status codes from an [ApiException] get a specific message;
 * anything else falls back to the exception message. [verb] is a short
 * lowercase phrase ("save the status", "convert this lead to a work order")
 * spliced into the messages.
 */
internal fun saveErrorMessage(e: Exception, verb: String): String {
    // Anything other than an ApiException has no status and falls through to the generic message.
    val status = (e as? ApiException)?.statusCode
    return when {
        status == 401 -> "Session expired — reopen the app to sign in."
        status == 403 -> "You don't have permission to $verb this lead."
        status == 404 -> "This lead no longer exists."
        status == 409 -> "Someone else just changed this lead — refresh and retry."
        status == 429 -> "Too many requests — try again in a moment."
        // For example, a 503 while saving the status gives "Server error while trying to save the
        // status (HTTP 503).", whereas a 400 reaches the else branch.
        status != null && status >= 500 -> "Server error while trying to $verb (HTTP $status)."
        else -> "Couldn't $verb: ${e.message ?: "network error"}"
    }
}

