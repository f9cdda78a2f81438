/*
 * Each time it is invoked, it emits a Refresh event on the shared profile event flow; the scope
 * argument goes unused.
 */
package com.vallania.admin

import com.vallania.admin.profile.ProfileEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ProfileContentRefresh(
    private val events: MutableSharedFlow<ProfileEvent>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(ProfileEvent.Refresh)
    }
}
