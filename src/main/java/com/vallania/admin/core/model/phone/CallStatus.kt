package com.vallania.admin.core.model.phone

/** Twilio's call status; [wireValue] is its spelling in the API ("no-answer"), Unknown for anything else. */
enum class CallStatus(val wireValue: String) {
    Queued("queued"),
    Ringing("ringing"),
    InProgress("in-progress"),
    Completed("completed"),
    Busy("busy"),
    Failed("failed"),
    NoAnswer("no-answer"),
    Canceled("canceled"),
    Unknown("");

    companion object {
        /**
         * Unknown is left out of the search, so its empty wire value never matches. Null, empty
         * and unrecognised values all reach the Unknown fallback.
         */
        fun fromWireValue(value: String?): CallStatus =
            entries.firstOrNull { it != Unknown && it.wireValue.equals(value, ignoreCase = true) } ?: Unknown
    }
}
