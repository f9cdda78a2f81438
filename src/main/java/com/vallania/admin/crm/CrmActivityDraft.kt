/*
 * Input for creating a lead activity, where dueDate and note are optional.
 */
package com.vallania.admin.crm

data class CrmActivityDraft(
    val leadId: Int,
    val type: String,
    val summary: String,
    val dueDate: String? = null,
    val note: String? = null
)
