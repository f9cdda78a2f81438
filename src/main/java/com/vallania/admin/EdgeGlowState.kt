/*
 * Enumerates six edge glow states for call, voicemail and AI situations.
 */
package com.vallania.admin

enum class EdgeGlowState { IncomingCall, CrmMatch, UnknownCaller, VoicemailReview, AiActive, ActiveCall }
