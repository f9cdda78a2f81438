/*
 * Immutable record pairing a lead id with three payload strings and a Long update time.
 */
package com.vallania.admin.data

data class CachedLeadDetailEntity(
    val ownerEmail: String,
    val leadId: Int,
    val leadPayload: String,
    val notesPayload: String,
    val activitiesPayload: String,
    val updatedAt: Long,
)
