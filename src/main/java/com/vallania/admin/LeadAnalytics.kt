/*
 * Lead source, stage, expected revenue and creation time, usable only inside this file.
 */
package com.vallania.admin

private data class LeadAnalytics(
    val source: String,
    val stageName: String,
    val expectedRevenue: Double,
    val createdAt: String,
)
