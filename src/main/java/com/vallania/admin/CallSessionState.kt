package com.vallania.admin

/**
 * Immutable snapshot of one call workspace; defaults describe an idle session with no call and the
 * transcript overlay on.
 */
data class CallSessionState(
    /**
     * Workspace stage of the call.
     */
    val stage: CallWorkspaceStage = CallWorkspaceStage.Idle,

    val direction: CallDirection = CallDirection.Unknown,

    /**
     * Call lifecycle phase, tracked separately from [stage].
     */
    val phase: CallConnectionPhase = CallConnectionPhase.Idle,

    /**
     * CallSid of the ringing call.
     */
    val incomingCallSid: String? = null,

    /**
     * CallSid of the currently-connected call.
     */
    val activeCallSid: String? = null,

    /**
     * Human-readable display name of the current call.
     */
    val activeDisplayName: String? = null,

    val activeNumber: String? = null,

    /**
     * Millis timestamp at which the call started.
     * 0 = no active call.
     */
    val callStartTimeMillis: Long = 0L,

    val isMuted: Boolean = false,
    val callerResolution: CallerResolution? = null,
    val transcript: List<CallTranscriptEntry> = emptyList(),
    val liveSuggestion: String? = null,
    val liveCopilot: CopilotSuggestion? = null,

    /**
     * Lifecycle state of the live audio-to-text pipeline.
     */
    val transcriptionState: CallTranscriptionState = CallTranscriptionState.Idle,
    val transcriptionTransport: String? = null,

    val aiNotes: List<AiNoteBlock> = emptyList(),

    val supervisorName: String? = null,
    val reviewDraft: PostCallReviewDraft? = null,

    val pendingReviewFinalization: Boolean = false,
    val transcriptOverlayEnabled: Boolean = true,
) {
    /**
     * True while a call is ringing, live or under review, or a supervisor is attached.
     */
    val isProtectedForUpdateInstall: Boolean
        get() = when (stage) {
            // In Incoming, Active or Review the call counts only if some trace of it remains: a
            // non-blank sid, a start time above 0 or a review draft. Any other stage is protected
            // only while a non-blank supervisorName is set, so a blank name still allows installs.
            CallWorkspaceStage.Incoming,
            CallWorkspaceStage.Active,
            CallWorkspaceStage.Review -> !incomingCallSid.isNullOrBlank() ||
                !activeCallSid.isNullOrBlank() ||
                callStartTimeMillis > 0L ||
                reviewDraft != null
            else -> !supervisorName.isNullOrBlank()
        }
}
