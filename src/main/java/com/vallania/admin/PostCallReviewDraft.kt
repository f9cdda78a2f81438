/*
 * Holds, as one immutable value, the reviewable result of a call: its identity, caller and length,
 * summary fields and extracted lists, proposed contact updates with a chosen set, the transcript,
 * optional HubSpot record ids and flags for what to save.
 */
package com.vallania.admin

/**
 * Only callSid, callerDisplayName, callerNumber, durationSeconds, summary, notes, aiNotes and
 * transcript must be passed; the rest default to empty values, Unknown direction, null HubSpot
 * ids, needsApproval and all three save flags true, and isAnalyzing false, so updates go through
 * copy.
 */
data class PostCallReviewDraft(
    val callSid: String,
    val callerDisplayName: String,
    val callerNumber: String,
    val durationSeconds: Int,
    val direction: CallDirection = CallDirection.Unknown,
    val summary: String,
    val notes: String,
    val headline: String = "",
    val sentiment: String = "",
    val topics: List<String> = emptyList(),
    val decisionMakers: List<String> = emptyList(),
    val competitorsMentioned: List<String> = emptyList(),
    val painPoints: List<String> = emptyList(),
    val productsMentioned: List<String> = emptyList(),
    val budgetMentioned: String = "",
    val nextStepDate: String = "",
    val actionItems: List<PostCallActionItem> = emptyList(),
    val contactUpdates: Map<String, String> = emptyMap(),
    val contactUpdatesSelected: Set<String> = emptySet(),
    val aiNotes: List<AiNoteBlock>,
    val transcript: List<CallTranscriptEntry>,
    val needsApproval: Boolean = true,
    val hubspotContactId: String? = null,
    val hubspotDealId: String? = null,
    val hubspotCompanyId: String? = null,
    val saveCallEngagement: Boolean = true,
    val saveNote: Boolean = true,
    val saveTasks: Boolean = true,
    val isAnalyzing: Boolean = false
)
