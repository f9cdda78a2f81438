/*
 * Immutable CRM pipeline stage: id, name, sort sequence and color string.
 */
package com.vallania.admin.crm

data class CrmStage(val id: Int, val name: String, val sequence: Int, val color: String)
