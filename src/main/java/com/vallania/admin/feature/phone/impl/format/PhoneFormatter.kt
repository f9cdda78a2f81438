package com.vallania.admin.feature.phone.impl.format

/**
 * US-style phone formatting for display-only contexts.
 */
object PhoneFormatter {

    /**
     * Progressive format in the "(212) 555-1234" pattern. Strips all
     * non-digits, then re-builds the canonical form from what is left.
     */
    fun formatUs(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        if (digits.length <= 3) return digits
        if (digits.length <= 6) {
            val a = digits.substring(0, 3)
            val b = digits.substring(3)
            return "($a) $b"
        }
        // Partial input still formats, e.g. "2125551" gives "(212) 555-1".
        if (digits.length <= 10) {
            val a = digits.substring(0, 3)
            val b = digits.substring(3, 6)
            val c = digits.substring(6)
            return "($a) $b-$c"
        }
        // 11+ digits — assume country code leading.
        val cc = digits[0]
        val a = digits.substring(1, 4)
        val b = digits.substring(4, 7)
        // Digits past the eleventh are dropped: "123456789012" gives "+1 (234) 567-8901".
        val c = digits.substring(7, minOf(11, digits.length))
        return "+$cc ($a) $b-$c"
    }

    /**
     * Formats an arbitrary caller-supplied string for display. Falls back to
     * [fallback] when the input is null or formats to blank.
     */
    fun formatUsOrUnknown(raw: String?, fallback: String = "Unknown caller"): String =
        formatUs(raw ?: "").ifBlank { fallback }

    /**
     * For placing calls — strip everything not [0-9+*#] so paste-from-anywhere
     * works.
     */
    fun sanitize(input: String): String = input.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
}
