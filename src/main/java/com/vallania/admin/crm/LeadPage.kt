package com.vallania.admin.crm

import org.json.JSONObject

/** A page of leads plus the total lead count. */
data class LeadPage(val leads: List<JSONObject>, val total: Int)
