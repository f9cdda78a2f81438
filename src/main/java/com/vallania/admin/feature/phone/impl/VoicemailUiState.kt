package com.vallania.admin.feature.phone.impl

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.Voicemail

/** UI state for the Voicemail screen. */
data class VoicemailUiState(
    val recordings: Async<List<Voicemail>> = Async.Loading(),
    /** SID of the row currently expanded, or null when none is. */
    val expandedSid: String? = null,
)
