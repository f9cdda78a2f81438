package com.vallania.admin

import android.util.Log

/**
 * Fires when the user taps a record referenced by an AI message.
 *
 * Routes on the record kind (CONTACT/COMPANY/LEAD) to the corresponding
 * callback: [onOpenContact], [onOpenCompany], or [onOpenLead].
 */
internal class AiAssistantRecordTap(
    private val onOpenContact: (String) -> Unit,
    private val onOpenCompany: (String) -> Unit,
    private val onOpenLead: (String) -> Unit,
) : (AiReferencedRecord) -> Unit {
    /**
     * The when covers every Kind, so adding a kind makes this stop compiling until it is routed.
     */
    override fun invoke(record: AiReferencedRecord) {
        // hsId is passed unchanged to whichever callback matches the kind.
        Log.d("AiAssistantScreen", "Record tapped kind=${record.kind} hsId=${record.hsId}")
        // Exactly one callback runs per tap, chosen only by kind. The log line above is already
        // written, so every tap is logged even if that callback throws.
        when (record.kind) {
            AiReferencedRecord.Kind.CONTACT -> onOpenContact(record.hsId)
            AiReferencedRecord.Kind.COMPANY -> onOpenCompany(record.hsId)
            AiReferencedRecord.Kind.LEAD -> onOpenLead(record.hsId)
        }
    }
}
