package com.vallania.admin

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

object LuminaDates {

    private const val MINUTE_MS = 60_000L
    private const val HOUR_MS = 3_600_000L
    private const val DAY_MS = 24 * HOUR_MS
    private const val WEEK_MS = 7 * DAY_MS

    private val ISO_LOCAL: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    private val TWILIO: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
    private val MONTH_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.US)

    /**
     * Parses any Lumina API timestamp into epoch millis. Tries ISO-8601
     * (treated as UTC) first, then the Twilio/email RFC-2822 format. Falls
     * back to System.currentTimeMillis() for blank or unparseable input.
     */
    fun parseApiTimestamp(dateStr: String): Long {
        if (dateStr.isBlank()) return System.currentTimeMillis()
        // ISO is tried first; a Twilio string like "Tue, 05 Jan ..." fails it and falls through to
        // the RFC-2822 parser.
        parseIsoUtc(dateStr)?.let { return it }
        parseTwilio(dateStr)?.let { return it }
        // Unparseable input yields the current time, so relativeTime will show "just now" rather
        // than signal an error.
        return System.currentTimeMillis()
    }

    private fun parseIsoUtc(dateStr: String): Long? {
        // Only the yyyy-MM-dd'T'HH:mm:ss prefix is parsed and read as UTC;
        // a "Z" suffix or any trailing offset is dropped.
        return try {
            // Because every "Z" is removed before the 19-char cut, "2024-01-05T10:20:30Z" becomes
            // "2024-01-05T10:20:30", and a "+02:00" suffix is dropped too, so both parse as that
            // wall time in UTC.
            val trimmed = dateStr.replace("Z", "").take(19)
            LocalDateTime.parse(trimmed, ISO_LOCAL)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    private fun parseTwilio(dateStr: String): Long? {
        return try {
            OffsetDateTime.parse(dateStr, TWILIO)
                .toInstant()
                .toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /** "just now", "Xm ago", "Xh ago", "Xd ago", or "MMM d" past a week. */
    fun relativeTime(timestamp: Long, now: Long = System.currentTimeMillis()): String {
        val diff = now - timestamp
        // Future timestamps read as "in Xm", "in Xh" or "in Xd".
        if (diff < 0) {
            val abs = -diff
            return when {
                abs < HOUR_MS -> "in ${abs / MINUTE_MS}m"
                abs < DAY_MS -> "in ${abs / HOUR_MS}h"
                else -> "in ${abs / DAY_MS}d"
            }
        }
        return when {
            diff < MINUTE_MS -> "just now"
            diff < HOUR_MS -> "${diff / MINUTE_MS}m ago"
            diff < DAY_MS -> "${diff / HOUR_MS}h ago"
            // Integer division truncates: 47 hours gives "1d ago".
            diff < WEEK_MS -> "${diff / DAY_MS}d ago"
            else -> format(timestamp, MONTH_DAY)
        }
    }

    /**
     * Defaults to the device zone, unlike parsing, which is read as UTC.
     */
    fun format(timestamp: Long, formatter: DateTimeFormatter, zone: ZoneId = ZoneId.systemDefault()): String =
        formatter.format(Instant.ofEpochMilli(timestamp).atZone(zone))
}
