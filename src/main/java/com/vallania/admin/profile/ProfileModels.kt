/*
 * Moves name, title, bio and timezone between Profile and ProfileDraft; applyDraft stores the
 * trimmed() values, and copy keeps the other Profile fields.
 */
package com.vallania.admin.profile

fun Profile.toDraft(): ProfileDraft = ProfileDraft(name = name, title = title, bio = bio, timezone = timezone)

fun Profile.applyDraft(draft: ProfileDraft): Profile {
    val clean = draft.trimmed()
    return copy(name = clean.name, title = clean.title, bio = clean.bio, timezone = clean.timezone)
}
