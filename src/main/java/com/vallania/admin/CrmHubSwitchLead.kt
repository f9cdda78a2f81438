/*
 * Switches leads by emitting a select-lead event with the stored id, the same event the
 * select-lead block sends.
 */
package com.vallania.admin

import com.vallania.admin.crm.CrmEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class CrmHubSwitchLead(
    val events: MutableSharedFlow<CrmEvent>,
    val id: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(CrmEvent.SelectLead(id))
    }
}
