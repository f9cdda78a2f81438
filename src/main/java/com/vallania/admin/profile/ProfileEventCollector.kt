/*
 * Turns each ProfileEvent from a flow into updates of one shared Compose
 * MutableState<ProfileState>. Refresh and SaveDraft go to suspend lambdas passed in, and emit
 * waits for them to finish. Draft edits, discarding and clearing the message change the state
 * directly. Status, avatar colour, photo and phone events set a busy flag, then launch a
 * repository call in the given scope, so emit returns before the call ends and the coroutine later
 * writes either the result or an error into the same state.
 */
package com.vallania.admin.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ProfileEventCollector(
    private val refresh: suspend () -> Unit,
    private val saveDraft: suspend () -> Unit,
    private val scope: CoroutineScope,
    private val currentState: MutableState<ProfileState>,
    private val repository: ProfileDataRepository
) : FlowCollector<ProfileEvent> {

    /**
     * Only the Refresh and SaveDraft branches suspend, so only they hold back the next event;
     * every other branch returns at once.
     */
    override suspend fun emit(event: ProfileEvent) {
        when (event) {
            ProfileEvent.Refresh -> refresh()

            is ProfileEvent.UpdateDraft -> currentState.value = currentState.value.copy(
                draft = event.transform(currentState.value.draft),
                message = null,
                error = null
            )

            // Nothing happens while profile is null; otherwise every unsaved draft edit is
            // replaced by toDraft of the loaded profile.
            ProfileEvent.DiscardDraft -> currentState.value.profile?.let { profile ->
                currentState.value = currentState.value.copy(
                    draft = toDraft(profile),
                    message = "Changes discarded",
                    error = null
                )
            }

            ProfileEvent.SaveDraft -> saveDraft()

            is ProfileEvent.SaveStatus -> {
                // Old error and message are cleared before the call, so a result from an earlier
                // action is not shown while this one runs.
                currentState.value = currentState.value.copy(saving = true, error = null, message = null)
                // The launch returns at once, so emit does not wait for the save; further events
                // are handled while it runs. The result copies from currentState.value read after
                // the await, so edits made to the draft meanwhile stay.
                scope.launch {
                    try {
                        // The message depends only on the event: both emoji and text null gives
                        // "Status cleared", while emoji set with text null gives "Status updated".
                        val updated = repository.saveStatus(event.emoji, event.text)
                        currentState.value = currentState.value.copy(
                            saving = false,
                            profile = updated,
                            draft = currentState.value.draft, // unsaved edits stay
                            message = if (event.emoji == null && event.text == null) "Status cleared" else "Status updated"
                        )
                    } catch (exception: Exception) {
                        // On failure profile and draft stay as they were; when the exception has
                        // no message, the fixed fallback text is shown.
                        currentState.value = currentState.value.copy(
                            saving = false,
                            error = exception.message ?: "Failed to update status"
                        )
                    }
                }
            }

            is ProfileEvent.SaveAvatarColor -> {
                currentState.value = currentState.value.copy(saving = true, error = null, message = null)
                scope.launch {
                    try {
                        val updated = repository.saveAvatarColor(event.color)
                        currentState.value = currentState.value.copy(
                            saving = false,
                            profile = updated,
                            draft = currentState.value.draft, // unsaved edits stay
                            message = "Avatar color updated"
                        )
                    } catch (exception: Exception) {
                        currentState.value = currentState.value.copy(
                            saving = false,
                            error = exception.message ?: "Failed to update avatar color"
                        )
                    }
                }
            }

            is ProfileEvent.SaveAvatarUrl -> {
                // A photo upload sets uploadingPhoto rather than saving, so the two busy flags are
                // tracked separately.
                currentState.value = currentState.value.copy(uploadingPhoto = true, error = null, message = null)
                scope.launch {
                    try {
                        val updated = repository.saveAvatarUrl(event.dataUri)
                        currentState.value = currentState.value.copy(
                            uploadingPhoto = false,
                            profile = updated,
                            draft = currentState.value.draft, // unsaved edits stay
                            message = "Photo updated"
                        )
                    } catch (exception: Exception) {
                        currentState.value = currentState.value.copy(
                            uploadingPhoto = false,
                            error = exception.message ?: "Upload failed"
                        )
                    }
                }
            }

            is ProfileEvent.AssignPhone -> {
                currentState.value = currentState.value.copy(saving = true, error = null, message = null)
                scope.launch {
                    try {
                        // The result of assignPhone is not used; the whole bundle is loaded again
                        // so that both profile and availableNumbers are replaced from the
                        // repository.
                        repository.assignPhone(event.phone)
                        val refreshed = repository.loadProfileBundle()
                        // The draft is not named here, but copy still keeps the draft currently in
                        // the state.
                        currentState.value = currentState.value.copy(
                            saving = false,
                            profile = refreshed.profile,
                            availableNumbers = refreshed.availableNumbers,
                            message = "Phone assigned"
                        )
                    } catch (exception: Exception) {
                        currentState.value = currentState.value.copy(
                            saving = false,
                            error = exception.message ?: "Failed to assign phone"
                        )
                    }
                }
            }

            // Only message is reset; any error stays shown.
            ProfileEvent.ClearMessage -> currentState.value = currentState.value.copy(message = null)
        }
    }
}
