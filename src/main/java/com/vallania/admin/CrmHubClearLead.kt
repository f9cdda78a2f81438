/*
 * Clears the lead selection by emitting a select-lead event with a null id onto the shared event
 * flow.
 */
package com.vallania.admin

import com.vallania.admin.crm.CrmEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class CrmHubClearLead(
    val events: MutableSharedFlow<CrmEvent>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(CrmEvent.SelectLead(null))
    }
}
