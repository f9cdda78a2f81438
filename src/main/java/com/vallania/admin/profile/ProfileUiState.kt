/*
 * Immutable state for the profile screen; its derived flags compare the edited draft with the
 * loaded profile.
 */
package com.vallania.admin.profile

data class ProfileUiState(
    val isLoading: Boolean = true,
    val profile: Profile? = null,
    val draft: ProfileDraft = ProfileDraft(),
    val teamMembers: List<TeamMember> = emptyList(),
    val availableNumbers: List<PhoneOption> = emptyList(),
    val isSaving: Boolean = false,
    val isRefreshing: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    val message: String? = null,
    val error: String? = null,
) {
    val hasProfile: Boolean get() = profile != null

    /**
     * False until a profile loads; otherwise the draft's trimmed() form is compared with
     * profile.toDraft(), and any difference counts as an unsaved change.
     */
    val hasUnsavedChanges: Boolean
        get() = profile != null && draft.trimmed() != profile.toDraft()

    /** Save: blocked while saving, with an empty name or with no changes. */
    val canSave: Boolean get() = !isSaving && hasUnsavedChanges && draft.name.trim().isNotBlank()

    /** Completude do perfil (0–100). */
    val completeness: Int
        get() {
            val p = profile ?: return 0
            var score = 0
            // Avatar and phone are read from the saved profile, while bio, title and timezone come
            // from the draft; each of the five checks adds 20, so avatar plus bio gives 40.
            if (p.avatarUrl.isNotBlank()) score += 20
            if (draft.bio.trim().isNotBlank()) score += 20
            if (draft.title.trim().isNotBlank()) score += 20
            if (p.phone.isNotBlank()) score += 20
            if (draft.timezone.trim().isNotBlank()) score += 20
            return score
        }
}
