package com.vallania.admin

/**
 * An action proposed by the copilot. [type] identifies the kind of action;
 * [label] is its display text.
 */
data class CopilotAction(
    val id: String,
    val type: String,
    val label: String,
    val to: String? = null,
    val subject: String? = null,
    val body: String? = null,
    val title: String? = null,
    val dueAt: String? = null,
    val notes: String? = null,
    val note: String? = null,
    val severity: String? = null,
    val reason: String? = null,
    val query: String? = null,
    val stage: String? = null,
    // Meeting fields.
    val meetingTitle: String? = null,
    val proposedAt: String? = null,
    val attendees: List<String>? = null,
    // Handoff fields.
    val handoffTo: String? = null,
    val handoffReason: String? = null
)
