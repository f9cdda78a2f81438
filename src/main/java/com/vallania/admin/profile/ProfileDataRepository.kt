/*
 * Suspending contract for loading a profile bundle and saving edits, with each write returning a
 * Profile.
 */
package com.vallania.admin.profile

interface ProfileDataRepository {
    /**
     * Only this method declares ProfileSaveException, which exposes it to Java callers as a
     * checked exception.
     */
    @Throws(ProfileSaveException::class)
    suspend fun loadProfileBundle(): ProfileBundle

    suspend fun assignPhone(phone: String?): Profile

    suspend fun saveDraft(existing: Profile, draft: ProfileDraft): Profile

    suspend fun saveStatus(statusEmoji: String?, statusText: String?): Profile

    suspend fun saveAvatarColor(color: String): Profile

    suspend fun saveAvatarUrl(dataUri: String): Profile
}
