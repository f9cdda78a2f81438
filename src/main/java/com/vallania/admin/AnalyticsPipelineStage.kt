/*
 * Immutable value for one pipeline stage: name, color string, count and revenue.
 */
package com.vallania.admin

internal data class AnalyticsPipelineStage(
    val name: String,
    val color: String,
    val count: Int,
    val revenue: Double
)
