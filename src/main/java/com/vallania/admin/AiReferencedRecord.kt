package com.vallania.admin

/**
 * Record referenced by an assistant reply, delivered via the `records`
 * SSE event.
 */
data class AiReferencedRecord(
    val kind: Kind,
    val hsId: String,
    val label: String,
    val company: String? = null,
    val domain: String? = null,
) {
    /**
     * Record categories the `records` event can reference; hsId identifies the record within its
     * kind.
     */
    enum class Kind { CONTACT, COMPANY, LEAD }
}
