/*
 * Suspend handler that emits Refresh on the CRM event flow, the same event the content refresh and
 * retry handlers send.
 */
package com.vallania.admin

import com.vallania.admin.crm.CrmEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class CrmListHeaderRefresh(
    private val events: MutableSharedFlow<CrmEvent>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(CrmEvent.Refresh)
    }
}
