package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

/** AI briefing before calling a contact: talking points, and a one-line context and sentiment when known. */
@Serializable
data class CallPrep(
    val contactId: String,
    val talkingPoints: List<String>,
    val recentContext: String? = null,
    val sentiment: String? = null,
)
