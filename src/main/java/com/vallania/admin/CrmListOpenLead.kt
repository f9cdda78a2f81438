package com.vallania.admin

import org.json.JSONObject

/** Open a lead by its id. */
internal class CrmListOpenLead(
    private val onOpenLead: (Int) -> Unit,
    private val lead: JSONObject,
) : () -> Unit {
    /**
     * The id is read at click time, so changes made to lead after construction are seen.
     */
    override fun invoke() {
        // optInt yields 0 when "id" is absent or not numeric.
        onOpenLead(lead.optInt("id"))
    }
}
