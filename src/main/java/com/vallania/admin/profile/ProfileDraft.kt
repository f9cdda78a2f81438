/*
 * Editable profile text fields, each defaulting to an empty string.
 */
package com.vallania.admin.profile

data class ProfileDraft(
    val name: String = "",
    val title: String = "",
    val bio: String = "",
    val timezone: String = "",
) {
    /**
     * Builds a new draft with leading and trailing whitespace stripped from all four fields, so "
     * Ann " becomes "Ann".
     */
    fun trimmed(): ProfileDraft =
        ProfileDraft(
            name = name.trim(),
            title = title.trim(),
            bio = bio.trim(),
            timezone = timezone.trim(),
        )
}
