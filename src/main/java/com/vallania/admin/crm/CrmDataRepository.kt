/*
 * Suspend data source for CRM data: the current user id (which may be null), stages, sorted and
 * searchable lead pages, one lead's bundle, and activity creation.
 */
package com.vallania.admin.crm

interface CrmDataRepository {
    suspend fun getCurrentUserId(): Int?
    suspend fun loadStages(): List<CrmStage>
    suspend fun loadLeadPage(
        limit: Int,
        offset: Int,
        sortField: String,
        sortOrder: String,
        search: String,
        stageId: Int?
    ): LeadPage
    suspend fun loadLeadBundle(leadId: Int): LeadBundle
    suspend fun createActivity(draft: CrmActivityDraft)
}
