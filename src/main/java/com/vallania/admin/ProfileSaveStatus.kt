package com.vallania.admin

import com.vallania.admin.profile.ProfileEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Emoji and text are captured together so SaveStatus always pairs the values present when the
 * block was built.
 */
internal class ProfileSaveStatus(
    private val events: MutableSharedFlow<ProfileEvent>,
    private val emoji: String,
    private val text: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Either string may be empty; both are passed on unchanged.
        events.emit(ProfileEvent.SaveStatus(emoji, text))
    }
}
