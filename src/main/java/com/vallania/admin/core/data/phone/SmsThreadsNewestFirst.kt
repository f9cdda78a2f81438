package com.vallania.admin.core.data.phone

import com.vallania.admin.core.model.phone.SmsThread

/** Orders threads by the send time of their last message, newest first; threads without messages sort last. */
class SmsThreadsNewestFirst : Comparator<SmsThread> {
    /**
     * Missing times become "", which is lowest, so swapping a and b puts those threads last. The
     * ISO strings are compared as text.
     */
    override fun compare(a: SmsThread, b: SmsThread): Int =
        compareValues(b.lastMessage?.sentAtIso ?: "", a.lastMessage?.sentAtIso ?: "")
}
