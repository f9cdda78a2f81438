/*
 * Module-internal value holding a label, a date string and an integer count.
 */
package com.vallania.admin

internal data class DayCallCount(
    val label: String,
    val date: String,
    val count: Int
)
