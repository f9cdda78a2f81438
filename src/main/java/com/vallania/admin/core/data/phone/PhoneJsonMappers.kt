/*
 * Turns admin API JSON objects into the phone models, one extension function per model, and groups
 * SMS messages into threads. Most fields go through small readers that take a list of keys and use
 * the first key holding a non-empty, non-null value. This lets one mapper accept several spellings
 * of the same field, such as "duration" or "durationSeconds". Numbers are parsed from that text,
 * so a quoted "42" and a bare 42 give the same result. Enum-like fields are matched by prefix or
 * by entry name, and fall back to an Unknown entry.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.model.phone.ActiveCallSummary
import com.vallania.admin.core.model.phone.CallDirection
import com.vallania.admin.core.model.phone.CallLogEntry
import com.vallania.admin.core.model.phone.CallStatus
import com.vallania.admin.core.model.phone.ContactMatch
import com.vallania.admin.core.model.phone.SmsMessage
import com.vallania.admin.core.model.phone.SmsStatus
import com.vallania.admin.core.model.phone.SmsThread
import com.vallania.admin.core.model.phone.TranscriptDetail
import com.vallania.admin.core.model.phone.TranscriptSpeaker
import com.vallania.admin.core.model.phone.TranscriptSummary
import com.vallania.admin.core.model.phone.TranscriptTurn
import com.vallania.admin.core.model.phone.Voicemail
import com.vallania.admin.core.network.toJsonObjectList
import org.json.JSONObject

/*
 * Admin API JSON (Twilio, transcription and HubSpot records) to the phone models. Missing fields
 * read as empty text, zero or Unknown; a JSON null reads as missing.
 */

private fun JSONObject.text(vararg keys: String): String =
    keys.firstNotNullOfOrNull { key -> optString(key, "").takeIf { !isNull(key) && it.isNotEmpty() } }.orEmpty()

/**
 * Only an empty result becomes null; a value made of spaces is kept as it is.
 */
private fun JSONObject.textOrNull(vararg keys: String): String? = text(*keys).ifEmpty { null }

/** Twilio sends numbers as strings ("42") as often as numbers. */
private fun JSONObject.int(vararg keys: String): Int = text(*keys).toDoubleOrNull()?.toInt() ?: 0

/**
 * Reads one key only. Text that does not parse as a number, such as "n/a", gives null, which lets
 * callers chain another key with ?:.
 */
private fun JSONObject.doubleOrNull(key: String): Double? = text(key).toDoubleOrNull()

/**
 * Matches by prefix, ignoring case, so "outbound-api" and "outbound-dial" both give Outbound, and
 * "Inbound" gives Inbound.
 */
private fun direction(value: String): CallDirection = when {
    value.startsWith("inbound", ignoreCase = true) -> CallDirection.Inbound
    value.startsWith("outbound", ignoreCase = true) -> CallDirection.Outbound
    else -> CallDirection.Unknown
}

/**
 * The other party is the caller only for an inbound call. An outbound or unknown direction takes
 * the callee, so a record with no direction counts "to" as the counterparty.
 */
fun JSONObject.toCallLogEntry(): CallLogEntry {
    val from = text("from")
    val to = text("to")
    // From, to and direction are read once because both the entry's fields and the counterparty
    // choice use them.
    val direction = direction(text("direction"))
    // A duration of "12.7" reads as 12, since int parses a double and truncates it. The creation
    // time takes the first of dateCreated, startTime and createdAt that is present.
    return CallLogEntry(
        sid = text("sid"),
        from = from,
        to = to,
        direction = direction,
        status = CallStatus.fromWireValue(text("status")),
        durationSeconds = int("duration", "durationSeconds"),
        createdAtIso = text("dateCreated", "startTime", "createdAt"),
        counterpartyPhone = if (direction == CallDirection.Inbound) from else to,
    )
}

/**
 * Uses the same counterparty rule as the call log, but the direction itself is not kept. The sid
 * falls back to callSid for records that carry only that key.
 */
fun JSONObject.toActiveCallSummary(): ActiveCallSummary {
    val from = text("from")
    val to = text("to")
    return ActiveCallSummary(
        sid = text("sid", "callSid"),
        from = from,
        to = to,
        status = CallStatus.fromWireValue(text("status")),
        durationSeconds = int("duration", "durationSeconds"),
        counterpartyPhone = if (direction(text("direction")) == CallDirection.Inbound) from else to,
    )
}

/**
 * With no name or contact_name, the name is built from firstname and lastname: only "Ada" present
 * gives "Ada", and neither gives "". Revenue tries the camelCase key, then the snake_case one,
 * then 0.0. An empty source becomes "hubspot".
 */
fun JSONObject.toContactMatch(): ContactMatch = ContactMatch(
    id = text("id", "contactId"),
    name = text("name", "contact_name").ifEmpty { listOf(text("firstname"), text("lastname")).filter { it.isNotEmpty() }.joinToString(" ") },
    company = textOrNull("company", "company_name"),
    phone = text("phone"),
    email = textOrNull("email"),
    jobTitle = textOrNull("jobTitle", "jobtitle"),
    stage = textOrNull("stage"),
    expectedRevenue = doubleOrNull("expectedRevenue") ?: doubleOrNull("expected_revenue") ?: 0.0,
    source = text("source").ifEmpty { "hubspot" },
)

/**
 * The status text is compared with each SmsStatus entry name, ignoring case; text that matches
 * none, or no status at all, gives Unknown.
 */
fun JSONObject.toSmsMessage(): SmsMessage = SmsMessage(
    sid = text("sid"),
    from = text("from"),
    to = text("to"),
    body = text("body"),
    direction = direction(text("direction")),
    status = SmsStatus.entries.firstOrNull { it.name.equals(text("status"), ignoreCase = true) } ?: SmsStatus.Unknown,
    sentAtIso = text("dateSent", "dateCreated", "sentAt"),
)

/**
 * The key order differs from the call log: callSid wins over sid, and durationSeconds over
 * duration, when both are present.
 */
fun JSONObject.toTranscriptSummary(): TranscriptSummary = TranscriptSummary(
    callSid = text("callSid", "sid"),
    counterpartyPhone = text("counterpartyPhone", "phone", "from"),
    durationSeconds = int("durationSeconds", "duration"),
    createdAtIso = text("createdAt", "dateCreated"),
    sentimentLabel = textOrNull("sentimentLabel", "sentiment"),
    sentimentScore = doubleOrNull("sentimentScore"),
    headline = textOrNull("headline", "summary"),
)

/**
 * Speakers are matched by entry name in the same way as SMS status, and turn times use optLong
 * with 0 as the default. With no actionItems array the index range is empty, so the lambda never
 * runs; blank items are dropped.
 */
fun JSONObject.toTranscriptDetail(): TranscriptDetail = TranscriptDetail(
    callSid = text("callSid", "sid"),
    turns = optJSONArray("turns").toJsonObjectList().map { turn ->
        TranscriptTurn(
            speaker = TranscriptSpeaker.entries.firstOrNull { it.name.equals(turn.text("speaker"), ignoreCase = true) }
                ?: TranscriptSpeaker.Unknown,
            text = turn.text("text"),
            startMs = turn.optLong("startMs", 0L),
            endMs = turn.optLong("endMs", 0L),
        )
    },
    summary = textOrNull("summary"),
    sentimentLabel = textOrNull("sentimentLabel", "sentiment"),
    sentimentScore = doubleOrNull("sentimentScore"),
    actionItems = optJSONArray("actionItems").let { items ->
        (0 until (items?.length() ?: 0)).map { items!!.optString(it) }.filter { it.isNotBlank() }
    },
)

/**
 * The played flag defaults to false when absent, and the media link falls back from mediaUrl to
 * url.
 */
fun JSONObject.toVoicemail(): Voicemail = Voicemail(
    sid = text("sid"),
    callSid = textOrNull("callSid"),
    fromPhone = text("from", "fromPhone"),
    durationSeconds = int("duration", "durationSeconds"),
    createdAtIso = text("dateCreated", "createdAt"),
    mediaUrl = text("mediaUrl", "url"),
    transcript = textOrNull("transcript", "transcriptionText"),
    played = optBoolean("played", false),
)

/**
 * Groups messages into one thread per other party (the sender of an incoming message, the
 * recipient of one [selfPhone] sent): messages oldest first, threads with the newest message first.
 */
fun bucketIntoThreads(messages: List<SmsMessage>, selfPhone: String?): List<SmsThread> =
    messages
        .groupBy { message ->
            if (message.direction == CallDirection.Inbound || (selfPhone != null && message.to == selfPhone)) message.from else message.to
        }
        .map { (phone, thread) ->
            SmsThread(
                phone = phone,
                displayName = null,
                messages = thread.sortedWith(SmsMessagesOldestFirst()),
            )
        }
        .sortedWith(SmsThreadsNewestFirst())
