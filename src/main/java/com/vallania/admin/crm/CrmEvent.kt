/*
 * Defines the user actions on the CRM screen that the event collector turns into state changes and
 * page loads.
 */
package com.vallania.admin.crm

sealed interface CrmEvent {
    data object Refresh : CrmEvent

    data object LoadMore : CrmEvent

    data class ChangeTab(
        val index: Int
    ) : CrmEvent

    data class UpdateSearch(
        val query: String
    ) : CrmEvent

    data class SelectStage(
        val stageId: Int?
    ) : CrmEvent

    data class SetKanbanMode(
        val enabled: Boolean
    ) : CrmEvent

    /**
     * A null id clears the selected lead.
     */
    data class SelectLead(
        val leadId: Int?
    ) : CrmEvent

    data class UpdateSort(
        val field: String,
        val order: String
    ) : CrmEvent
}
