/*
 * Pairs a state's raw JSON lead objects with a stored lead count and revenue total, which nothing
 * here derives from that list.
 */
package com.vallania.admin

import org.json.JSONObject

data class StateGroup(
    val state: String,
    val displayName: String,
    val leadCount: Int,
    val totalRevenue: Double,
    val leads: List<JSONObject>
)
