/*
 * Captures a hex colour string and emits it unchanged as a SaveAvatarColor event on the shared
 * profile flow when invoked.
 */
package com.vallania.admin

import com.vallania.admin.profile.ProfileEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ProfileSaveAvatarColor(
    private val events: MutableSharedFlow<ProfileEvent>,
    private val hex: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(ProfileEvent.SaveAvatarColor(hex))
    }
}
