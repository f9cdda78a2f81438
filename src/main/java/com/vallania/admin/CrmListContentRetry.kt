/*
 * Suspend handler for retrying a load; it emits the same Refresh event as the refresh handlers, so
 * a retry is a full reload.
 */
package com.vallania.admin

import com.vallania.admin.crm.CrmEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class CrmListContentRetry(
    private val events: MutableSharedFlow<CrmEvent>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(CrmEvent.Refresh)
    }
}
