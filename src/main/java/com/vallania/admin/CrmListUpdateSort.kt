/*
 * Suspend handler that emits an UpdateSort event carrying the field name and the requested order,
 * which may be null.
 */
package com.vallania.admin

import com.vallania.admin.crm.CrmEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/** Emit a sort order change. */
internal class CrmListUpdateSort(
    private val events: MutableSharedFlow<CrmEvent>,
    private val field: String,
    private val newOrder: String?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused; the event uses only constructor values.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(CrmEvent.UpdateSort(field, newOrder))
    }
}
