package com.vallania.admin.dashboard

import org.json.JSONObject

// ── Dashboard data model ──────────────────────────────────────────────────────
data class DashboardData(
    val userName:       String             = "",
    val userTitle:      String             = "",
    val avatarUrl:      String             = "",
    val avatarColor:    String             = "",
    val statusEmoji:    String             = "",
    val statusText:     String             = "",
    val totalLeads:     Int                = 0,
    val pipelineValue:  Double             = 0.0,
    val callsTotal:     Int                = 0,
    val unreadPulse:    Int                = 0,
    val recentLeads:    List<JSONObject>   = emptyList(),
    val pipelineStages: List<JSONObject>   = emptyList(),
    val activities:     List<JSONObject>   = emptyList(),
    val teamMembers:    List<JSONObject>   = emptyList(),
    val forwarding:     Boolean?           = null
)
