/*
 * Immutable summary row for one cached lead, with equality over every field.
 */
package com.vallania.admin.data

/**
 * stageId is nullable, so a lead may carry no stage, and phone is kept alongside its
 * normalizedPhone form.
 */
data class CachedLeadEntity(
    val ownerEmail: String,
    val leadId: Int,
    val title: String,
    val contactName: String,
    val companyName: String,
    val phone: String,
    val normalizedPhone: String,
    val email: String,
    val stageId: Int?,
    val priority: Int,
    val expectedRevenue: Double,
    val updatedAt: Long,
    val payload: String,
)
