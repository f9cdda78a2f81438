package com.vallania.admin.crm

import org.json.JSONObject

/** A lead together with its notes, activities and the available stages. */
data class LeadBundle(
    val lead:       JSONObject,
    val notes:      List<JSONObject>,
    val activities: List<JSONObject>,
    val stages:     List<CrmStage>
)
