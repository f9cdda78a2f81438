/*
 * Immutable snapshot of analytics figures. Every field defaults to zero or empty, so
 * AnalyticsData() means no data, and copy can change single fields.
 */
package com.vallania.admin

internal data class AnalyticsData(
    val totalCalls: Int = 0,
    val callsTrend: Int = 0,
    val totalLeads: Int = 0,
    val wonLeads: Int = 0,
    val conversionRate: Double = 0.0,
    val totalRevenue: Double = 0.0,
    val callsByDay: List<DayCallCount> = emptyList(),
    val pipelineStages: List<AnalyticsPipelineStage> = emptyList(),
    val leadSources: List<SourceCount> = emptyList(),
    val avgCallDuration: Int = 0,
    val callsPerDay: Double = 0.0,
    val leadsPerWeek: Double = 0.0
)
