/*
 * Holds one immutable snapshot of the Phone Hub screen: the selected tab, the active calls, one
 * sub-state per tab and an optional one-shot message, each defaulting to an empty or loading
 * value.
 */
package com.vallania.admin.feature.phone.impl

import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.model.phone.ActiveCallSummary
import com.vallania.admin.feature.phone.api.PhoneTabDestination

data class PhoneHubUiState(
    val selectedTab: PhoneTabDestination = PhoneTabDestination.Dialer,
    val activeCalls: List<ActiveCallSummary> = emptyList(),
    val dialer: DialerUiState = DialerUiState(),
    val callLog: CallLogUiState = CallLogUiState(),
    val voicemail: VoicemailUiState = VoicemailUiState(),
    val sms: SmsUiState = SmsUiState(),
    val transcripts: TranscriptsUiState = TranscriptsUiState(),
    /** Transient one-shot message, or null when there is none. */
    val transientMessage: UiMessage? = null,
)
