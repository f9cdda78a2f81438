/*
 * Selects a lead by emitting a select-lead event with the stored id onto the shared event flow
 * when run.
 */
package com.vallania.admin

import com.vallania.admin.crm.CrmEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class CrmHubSelectLead(
    val events: MutableSharedFlow<CrmEvent>,
    val id: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(CrmEvent.SelectLead(id))
    }
}
