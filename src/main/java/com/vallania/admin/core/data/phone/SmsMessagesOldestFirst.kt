package com.vallania.admin.core.data.phone

import com.vallania.admin.core.model.phone.SmsMessage

/** Orders messages by send time, oldest first. */
class SmsMessagesOldestFirst : Comparator<SmsMessage> {
    /**
     * ISO times compare as text, so the order matches time order only when all values use the same
     * format and zone.
     */
    override fun compare(a: SmsMessage, b: SmsMessage): Int =
        compareValues(a.sentAtIso, b.sentAtIso)
}
