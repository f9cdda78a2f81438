/*
 * Holds a fixed, ordered pool of twelve suggested prompt strings as one public top-level list.
 */
package com.vallania.admin

/**
 * Exposed as a read-only List, so callers cannot change it.
 */
val DEFAULT_SUGGESTION_POOL = listOf(
    "Summarize my pipeline",
    "Which leads need follow-up?",
    "Draft a recap email for my last call",
    "Find stalled deals older than 14 days",
    "What's my average deal size this month?",
    "Prep me for my next call",
    "Who are my hottest contacts right now?",
    "Show today's missed calls",
    "List overdue tasks",
    "What competitors came up this week?",
    "Summarize calls from Acme Inc",
    "Remind me to follow up with Maria tomorrow",
)
