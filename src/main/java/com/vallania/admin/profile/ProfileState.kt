/*
 * Holds the profile screen's state as an immutable value, with flags that read the saved profile
 * against the editable draft. Unsaved changes and save eligibility come from comparing the draft
 * with the profile's draft form.
 */
package com.vallania.admin.profile

// =============================================================================
// STATE
// =============================================================================

data class ProfileState(
    val profile: Profile? = null,
    val draft: ProfileDraft = ProfileDraft(),
    val teamMembers: List<TeamMember> = emptyList(),
    val availableNumbers: List<PhoneOption> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isSaving: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    val error: String? = null,
    val message: String? = null,
) {
    val hasProfile: Boolean get() = profile != null
    /**
     * With no profile loaded this is false, so canSave is false too.
     */
    val hasUnsavedChanges: Boolean get() = profile != null && draft.trimmed() != profile.toDraft()
    /**
     * A whitespace-only name blocks saving even when other fields changed.
     */
    val canSave: Boolean get() = !isSaving && hasUnsavedChanges && draft.name.trim().isNotEmpty()

    /** % of profile fields filled, 20 points for each of the 5 checks. */
    val completeness: Int get() {
        val p = profile ?: return 0
        // Avatar and phone come from the saved profile, while bio, title and timezone come from
        // the draft, so unsaved edits to those three move the score.
        val checks = listOf(
            p.avatarUrl.isNotBlank(),
            draft.bio.trim().isNotBlank(),
            draft.title.trim().isNotBlank(),
            p.phone.isNotBlank(),
            draft.timezone.trim().isNotBlank(),
        )
        // Ranges from 0 to 100, e.g. three true checks give 3 * 20 = 60.
        return checks.count { it } * 20
    }
}
