/*
 * Sorts notifications by descending timestamp.
 */
package com.vallania.admin

import kotlin.comparisons.compareValues

// Orders notifications newest first.
class NewestNotificationFirst : Comparator<NotificationItem> {
    /**
     * Swapping the arguments reverses the order: timestamps 5 and 9 give compareValues(9, 5) > 0,
     * so 9 comes first.
     */
    override fun compare(a: NotificationItem, b: NotificationItem) =
        compareValues(b.timestamp, a.timestamp)
}
