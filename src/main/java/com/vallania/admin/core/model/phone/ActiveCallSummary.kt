/*
 * Holds a serializable snapshot of one call: its sid, both phone numbers, status and duration in
 * seconds.
 */
package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

@Serializable
data class ActiveCallSummary(
    val sid: String,
    val from: String,
    val to: String,
    val status: CallStatus,
    val durationSeconds: Int,
    val counterpartyPhone: String
)
