package com.vallania.admin

import com.vallania.admin.profile.ProfileEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Same as ProfileContentRefresh: emit may suspend when the shared flow buffer is full.
 */
internal class ProfileScreenRefresh(
    private val events: MutableSharedFlow<ProfileEvent>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Emits the same Refresh event as ProfileContentRefresh, so collectors cannot tell which
        // screen asked.
        events.emit(ProfileEvent.Refresh)
    }
}
