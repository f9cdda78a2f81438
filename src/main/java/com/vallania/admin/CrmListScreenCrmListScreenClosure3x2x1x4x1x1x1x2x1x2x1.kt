package com.vallania.admin

import org.json.JSONObject

internal class CrmListScreenCrmListScreenClosure3x2x1x4x1x1x1x2x1x2x1(
    private val lead: JSONObject,
    private val onCallPhone: ((String) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        // A missing phone becomes empty, and then nothing is dialed; a null callback also skips
        // the call.
        val phone = lead.optString("phone", "")
        if (phone.isNotEmpty()) {
            onCallPhone?.invoke(phone)
        }
    }
}
