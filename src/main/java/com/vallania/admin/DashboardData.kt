/*
 * Holds the dashboard's display values as an immutable record; every field has a default, so
 * DashboardData() gives empty strings, zeros and empty lists.
 */
package com.vallania.admin

/**
 * forwarding defaults to null, giving it a third value apart from true and false.
 */
data class DashboardData(
    val userName: String = "",
    val userTitle: String = "",
    val avatarColor: String = "#3B82F6",
    val avatarUrl: String = "",
    val statusEmoji: String = "",
    val statusText: String = "",
    val totalLeads: Int = 0,
    val pipelineValue: Double = 0.0,
    val callsTotal: Int = 0,
    val unreadPulse: Int = 0,
    val recentLeads: List<LeadItem> = emptyList(),
    val recentCalls: List<CallItem> = emptyList(),
    val pipelineStages: List<StageItem> = emptyList(),
    val activities: List<ActivityItem> = emptyList(),
    val forwarding: Boolean? = null,
    val teamMembers: List<TeamMember> = emptyList(),
)
