/*
 * Click handler that launches a coroutine to emit a stage selection, sending null when the clicked
 * stage is already selected.
 */
package com.vallania.admin

import com.vallania.admin.crm.CrmEvent
import com.vallania.admin.crm.CrmState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** Select (toggle) a stage: clicking the same stage again deselects it. */
internal class CrmListToggleStage(
    private val scope: CoroutineScope,
    private val events: MutableSharedFlow<CrmEvent>,
    private val state: CrmState,
    private val id: Int,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // For example, with 3 selected, clicking 3 emits null and clicking 5 emits 5; the
            // state is read when the coroutine runs.
            val newSelection = if (state.selectedStageId == id) null else id
            events.emit(CrmEvent.SelectStage(newSelection))
        }
    }
}
