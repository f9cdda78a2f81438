/*
 * Holds one phone string and, when invoked, emits it as an AssignPhone event on the shared profile
 * event flow.
 */
package com.vallania.admin

import com.vallania.admin.profile.ProfileEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ProfileAssignPhone(
    private val events: MutableSharedFlow<ProfileEvent>,
    private val phone: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // emit suspends until the event fits the flow's buffer or reaches subscribers.
        events.emit(ProfileEvent.AssignPhone(phone))
    }
}
