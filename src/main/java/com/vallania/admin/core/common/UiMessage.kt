package com.vallania.admin.core.common

/**
 * Typed UI message for errors and info, identified by a stable string id.
 *
 * Error ids used across the app:
 *   - err.network, err.unauthorized, err.generic, err.load.sms, err.load.calls,
 *     err.load.transcripts, err.load.voicemail, err.send.sms
 *   - info.sms.sent
 */
data class UiMessage(
    val id: String,
    val args: List<Any> = emptyList(),
    val retry: Boolean = false,
) {
    /**
     * Ids are stable strings rather than resource references, so renaming a constant's value
     * breaks every place that maps the id to displayed text.
     */
    companion object {
        const val ERR_NETWORK = "err.network"
        const val ERR_UNAUTHORIZED = "err.unauthorized"
        const val ERR_GENERIC = "err.generic"
        const val ERR_LOAD_SMS = "err.load.sms"
        const val ERR_LOAD_CALLS = "err.load.calls"
        const val ERR_LOAD_TRANSCRIPTS = "err.load.transcripts"
        const val ERR_LOAD_VOICEMAIL = "err.load.voicemail"
        const val ERR_SEND_SMS = "err.send.sms"
        const val INFO_SMS_SENT = "info.sms.sent"
    }
}
