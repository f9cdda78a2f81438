/*
 * Emits a tab-change event with the stored index onto the shared event flow when run as a
 * suspending block.
 */
package com.vallania.admin

import com.vallania.admin.crm.CrmEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class CrmHubChangeTab(
    val events: MutableSharedFlow<CrmEvent>,
    val index: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.emit(CrmEvent.ChangeTab(index))
    }
}
