package com.vallania.admin.feature.phone.impl.format

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Timestamp + duration formatting helpers used by Phone list rows.
 *
 * Accepts timestamps either as ISO-8601 instants or in RFC-1123 form.
 */
object DateFormatter {

    private val timeFmt  = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
    private val dayFmt   = DateTimeFormatter.ofPattern("MMM d", Locale.US)
    private val fullFmt  = DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a", Locale.US)
    private val rfc2822 = DateTimeFormatter.RFC_1123_DATE_TIME

    /** Try ISO-8601 then RFC-1123. Returns null if both fail. */
    private fun parseFlexible(input: String): Instant? {
        if (input.isBlank()) return null
        // Each runCatching returns from the function on success; a parse failure is swallowed so
        // the next format is tried.
        runCatching { return Instant.parse(input) }
        runCatching { return ZonedDateTime.parse(input, rfc2822).toInstant() }
        return null
    }

    /** Compact form for list rows — "3:42 PM" today, "May 8" within a week, else the ISO date. */
    fun formatTimestamp(iso: String, now: Instant = Instant.now()): String {
        val t = parseFlexible(iso) ?: return "—"
        val zone = ZoneId.systemDefault()
        val today = LocalDateTime.ofInstant(now, zone).toLocalDate()
        val that = LocalDateTime.ofInstant(t, zone)
        return if (that.toLocalDate() == today) {
            timeFmt.format(that)
        } else if (Duration.between(t, now).toDays() < 7) {
            dayFmt.format(that)
        } else {
            // LocalDate.toString gives ISO form, e.g. "2023-05-08".
            that.toLocalDate().toString()
        }
    }

    /** Long form for detail headers. */
    fun formatTimestampFull(iso: String): String {
        val t = parseFlexible(iso) ?: return "—"
        val zone = ZoneId.systemDefault()
        return fullFmt.format(LocalDateTime.ofInstant(t, zone))
    }

    /**
     * Long-form duration. Returns `null` when [seconds] is non-positive so
     * callers can pick their own fallback.
     */
    fun formatDurationOrNull(seconds: Int): String? {
        if (seconds <= 0) return null
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return buildString {
            if (h > 0) append("${h}h ")
            if (m > 0) append("${m}m ")
            // Seconds appear only under five minutes: 185 gives "3m 5s", 330 gives "5m", 3605
            // gives "1h". The trailing space left after "m " is removed by trim.
            if (h == 0 && m < 5) append("${s}s")
        }.trim()
    }

    /** As [formatDurationOrNull] but never empty — falls back to `0s`. */
    fun formatDuration(seconds: Int): String = formatDurationOrNull(seconds) ?: "0s"
}
