/*
 * Describes one call: conference id, caller number and status, plus called number, agent email,
 * start time and agent call id, which may be null.
 */
package com.vallania.admin

data class LiveCall(
    val conferenceSid: String,
    val callerNumber: String,
    val calledNumber: String?,
    val agentEmail: String?,
    val startedAtMs: Long?,
    val status: String,
    val agentCallSid: String?,
)
