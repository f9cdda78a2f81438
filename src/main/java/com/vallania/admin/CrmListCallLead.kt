/*
 * Invocable handler that passes a lead's phone string to an optional callback.
 */
package com.vallania.admin

import org.json.JSONObject

internal class CrmListCallLead(
    private val lead: JSONObject,
    private val onCallPhone: ((String) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        val phone = lead.optString("phone", "")
        // A missing phone key reads as empty, so no call is made.
        if (phone.isNotEmpty()) {
            onCallPhone?.invoke(phone)
        }
    }
}
