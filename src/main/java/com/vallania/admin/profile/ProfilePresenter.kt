/*
 * Compose presenter that keeps one ProfileState, loads the profile bundle from a repository when
 * first composed, and returns the current state on each recomposition. Two remembered suspend
 * lambdas do the work: refresh reloads the profile, team members and available numbers, and
 * saveDraft writes the draft with an optimistic update. Both are handed to ProfileEventCollector,
 * together with the coroutine scope, the shared state holder and the repository, and it collects
 * the incoming events. Each change made in this function replaces the whole state through copy.
 */
package com.vallania.admin.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.vallania.admin.LuminaApp
import kotlinx.coroutines.flow.Flow

@Composable
fun ProfilePresenter(
    events: Flow<ProfileEvent>,
    repository: ProfileDataRepository = remember {
        // Evaluated once by remember; a missing container or repository throws during first
        // composition rather than leaving the presenter without a data source.
        LuminaApp.appContainerOrNull?.profileRepository
            ?: error("No profile repository")
    }
): ProfileState {
    val scope = rememberCoroutineScope()
    // The holder itself is kept, not only the delegated var, so the event collector gets the same
    // state to work on.
    val stateDelegate = remember { mutableStateOf(ProfileState()) }
    var state by stateDelegate
    val refresh = remember(repository) {
        suspend {
            // A full loading indicator appears only before any profile exists; after that the
            // reload shows as refreshing while the old content stays.
            state = state.copy(
                isLoading = !state.hasProfile,
                isRefreshing = state.hasProfile,
                errorMessage = null,
                confirmationMessage = null
            )
            try {
                val bundle = repository.loadProfileBundle()
                // Unsaved edits survive a refresh only when the same profile comes back unchanged in identity.
                val shouldResetDraft =
                    state.profile?.id != bundle.profile.id ||
                        state.profile?.email != bundle.profile.email ||
                        !state.hasUnsavedChanges
                state = state.copy(
                    profile = bundle.profile,
                    draft = if (shouldResetDraft) {
                        bundle.profile.toDraft()
                    } else {
                        // For example, with the same id and email and unsaved edits, the old draft
                        // is kept even if other fields in the returned profile changed.
                        state.draft
                    },
                    teamMembers = bundle.teamMembers,
                    availableNumbers = bundle.availableNumbers,
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = null
                )
                ProfileTelemetry.reportAction("profile.refresh", "success")
            } catch (error: Exception) {
                ProfileTelemetry.reportFailure("profile.refresh", error)
                // On failure the previously loaded profile, team and numbers stay; only the flags
                // and message change.
                state = state.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = error.message ?: "Failed to load profile"
                )
            }
        }
    }
    val saveDraft = remember(repository) {
        suspend {
            // Returns silently, with no telemetry or message, when nothing is loaded or canSave is
            // false.
            val current = state.profile ?: return@suspend
            if (!state.canSave) return@suspend

            // Show the edited profile right away; restore the previous one if saving fails.
            val optimistic = current.applyDraft(state.draft)
            state = state.copy(
                profile = optimistic,
                isSaving = true,
                errorMessage = null,
                confirmationMessage = null
            )
            try {
                // The pre-edit profile is passed, not the optimistic one, together with the draft
                // as it stands when the save starts.
                val saved = repository.saveDraft(current, state.draft)
                state = state.copy(
                    profile = saved,
                    draft = saved.toDraft(),
                    isSaving = false,
                    confirmationMessage = "Profile saved"
                )
                ProfileTelemetry.reportAction("profile.save", "success")
            } catch (error: Exception) {
                ProfileTelemetry.reportFailure("profile.save", error)
                // The draft is left untouched, so the user's edits remain for another attempt.
                state = state.copy(
                    profile = current,
                    isSaving = false,
                    errorMessage = error.message ?: "Failed to save profile"
                )
            }
        }
    }
    LaunchedEffect(Unit) {
        refresh()
    }

    // Collection restarts whenever a different events flow instance is passed in.
    LaunchedEffect(events) {
        events.collect(
            ProfileEventCollector(
                refresh,
                saveDraft,
                scope,
                stateDelegate,
                repository
            )
        )
    }

    return state
}
