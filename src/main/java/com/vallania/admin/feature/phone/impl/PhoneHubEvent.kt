/*
 * Declares the closed set of events a phone hub accepts: top-level events for tabs, refresh,
 * navigation and messages, plus nested sealed groups for SMS, voicemail, transcripts, call log and
 * dialer actions. Because every level is sealed, a `when` over these types can be exhaustive, so
 * adding a subtype makes every exhaustive `when` fail to compile until it is handled.
 */
package com.vallania.admin.feature.phone.impl

import com.vallania.admin.feature.phone.api.PhoneTabDestination

sealed interface PhoneHubEvent {
    data class SelectTab(val tab: PhoneTabDestination) : PhoneHubEvent
    data class Refresh(val tab: PhoneTabDestination) : PhoneHubEvent
    /**
     * Both fields are nullable, so a navigation event may carry a tab, a number to dial, both, or
     * neither.
     */
    data class HandleNavigation(val tab: PhoneTabDestination?, val dialNumber: String?) : PhoneHubEvent
    data object DismissMessage : PhoneHubEvent
    /** A quick SMS template chosen outside the SMS tab, to send [body] to [to]; it opens the SMS tab. */
    data class SendSmsQuickTemplate(val to: String, val body: String) : PhoneHubEvent

    // ── Sms sub-events ───────────────────────────────────────────────────
    sealed interface Sms : PhoneHubEvent {
        data class OpenThread(val phone: String) : Sms
        data object CloseThread : Sms
        data class UpdateCompose(val text: String) : Sms
        data class Send(val to: String, val body: String) : Sms
    }

    // ── Voicemail sub-events ─────────────────────────────────────────────
    sealed interface Voicemail : PhoneHubEvent {
        /**
         * Each voicemail event names its message only by this sid string and carries no other
         * data.
         */
        data class ToggleExpand(val sid: String) : Voicemail
        data class MarkPlayed(val sid: String) : Voicemail
        data class Delete(val sid: String) : Voicemail
    }

    // ── Transcripts sub-events ───────────────────────────────────────────
    sealed interface Transcripts : PhoneHubEvent {
        data class Open(val callSid: String) : Transcripts
        data object Close : Transcripts
    }

    // ── CallLog sub-events ───────────────────────────────────────────────
    sealed interface CallLog : PhoneHubEvent {
        data class SetFilter(val filter: CallLogFilter) : CallLog
        /** Mark each of the given SIDs as seen. */
        data class MarkSeen(val sids: Set<String>) : CallLog
    }

    // ── Dialer sub-events ────────────────────────────────────────────────
    sealed interface Dialer : PhoneHubEvent {
        data class SetDigits(val digits: String) : Dialer
        /**
         * Append adds a single character, while SetDigits carries the whole digit string at once.
         */
        data class Append(val char: Char) : Dialer
        data object Backspace : Dialer
        data object Clear : Dialer
        data class Place(val number: String) : Dialer
        /**
         * Carries a contact id rather than a number, unlike Place.
         */
        data class SelectMatch(val contactId: String) : Dialer
    }
}
