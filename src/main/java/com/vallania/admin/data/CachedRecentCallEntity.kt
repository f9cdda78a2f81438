/*
 * Immutable row for one cached call, keyed in the data by its callSid string.
 */
package com.vallania.admin.data

/**
 * createdAt is held as a String while updatedAt is a Long, so the two times use different forms.
 */
data class CachedRecentCallEntity(
    val ownerEmail: String,
    val callSid: String,
    val fromNumber: String,
    val toNumber: String,
    val normalizedPhone: String,
    val direction: String,
    val status: String,
    val durationSeconds: Int,
    val createdAt: String,
    val updatedAt: Long,
    val payload: String,
)
