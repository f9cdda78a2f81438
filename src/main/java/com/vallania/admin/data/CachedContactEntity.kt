/*
 * Holds one cached contact for an owner email, with display fields, a normalized phone, the raw
 * payload and an update time.
 */
package com.vallania.admin.data

data class CachedContactEntity(
    val ownerEmail: String,
    val contactId: Int,
    val name: String,
    val companyName: String,
    val phone: String,
    val normalizedPhone: String,
    val email: String,
    val updatedAt: Long,
    val payload: String
)
