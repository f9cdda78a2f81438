/*
 * Composable that renders one lead as a swipeable card and wires up its open, call and delete
 * actions. The open and call handlers are remembered against their inputs, so recomposition reuses
 * them until the lead or callback changes. Delete launches a coroutine in the given scope, calls
 * the delete endpoint for the lead's id, and then emits a refresh event so the list reloads.
 */
package com.vallania.admin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.vallania.admin.crm.CrmEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CrmListLeadCard(
    private val lead: JSONObject,
    private val stages: List<JSONObject>,
    private val onOpenLead: (Int) -> Unit,
    private val onCallPhone: (String) -> Unit,
    private val scope: CoroutineScope,
    private val events: MutableSharedFlow<CrmEvent>,
    private val sharedTransitionScope: SharedTransitionScope,
    private val animatedVisibilityScope: AnimatedVisibilityScope,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SwipeableLeadCard(
            lead = lead,
            stages = stages,
            onClick = remember(onOpenLead, lead) {
                CrmListOpenLead(onOpenLead, lead)
            },
            onCallClick = remember(lead, onCallPhone) {
                CrmListCallLead(lead, onCallPhone)
            },
            onDelete = remember(scope, lead, events) {
                {
                    scope.launch {
                        try {
                            // optInt returns 0 when the lead has no id, so the request path would
                            // then end in 0.
                            ApiClient.delete("/api/crm/leads/${lead.optInt("id")}")
                            // Refresh is emitted only after the delete call returns without
                            // throwing.
                            events.emit(CrmEvent.Refresh)
                        } catch (e: Exception) {
                            // A failed delete is ignored; the list stays as it is.
                        }
                    }
                }
            },
            sharedTransitionScope = sharedTransitionScope,
            animatedVisibilityScope = animatedVisibilityScope,
        )
    }
}
