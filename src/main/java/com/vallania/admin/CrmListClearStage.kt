/*
 * Suspend handler that clears the stage filter by emitting a null stage selection on the shared
 * CRM event flow.
 */
package com.vallania.admin

import com.vallania.admin.crm.CrmEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/** Emit stage clear (deselect). */
internal class CrmListClearStage(
    private val events: MutableSharedFlow<CrmEvent>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope goes unused; emit runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(CrmEvent.SelectStage(null))
    }
}
