package com.vallania.admin

/**
 * Process-wide holder for crash text awaiting report.
 */
object CrashReporter {
    // Crash text waiting to be reported; shared across threads.
    @Volatile var pendingCrash: String? = null
}
