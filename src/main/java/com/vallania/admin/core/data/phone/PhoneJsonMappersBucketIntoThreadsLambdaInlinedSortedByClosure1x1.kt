package com.vallania.admin.core.data.phone

import com.vallania.admin.core.model.phone.SmsMessage

/** Orders messages by send time, oldest first. */
class PhoneJsonMappersBucketIntoThreadsLambdaInlinedSortedByClosure1x1<T> : Comparator<T> {
    /**
     * ISO times compare as text, so the order matches time order only when all values use the same
     * format and zone.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as SmsMessage).sentAtIso, (b as SmsMessage).sentAtIso)
}
