/*
 * Closed set of profile screen actions, so a when over ProfileEvent must cover every case listed
 * here.
 */
package com.vallania.admin.profile

sealed interface ProfileEvent {
    data object Refresh : ProfileEvent
    data object ClearMessage : ProfileEvent
    /**
     * Carries a function instead of field values, so each edit is worked out from whatever draft
     * it is given.
     */
    data class UpdateDraft(val transform: (ProfileDraft) -> ProfileDraft) : ProfileEvent
    data object SaveDraft : ProfileEvent
    data object DiscardDraft : ProfileEvent
    data class SaveStatus(val emoji: String?, val text: String?) : ProfileEvent
    data class SaveAvatarUrl(val dataUri: String) : ProfileEvent
    data class SaveAvatarColor(val color: String) : ProfileEvent
    data class AssignPhone(val phone: String?) : ProfileEvent
}
