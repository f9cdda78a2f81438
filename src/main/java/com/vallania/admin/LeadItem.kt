/*
 * A lead row: id, title, contact, company, stage with its color, and priority.
 */
package com.vallania.admin

data class LeadItem(
    val id: Int,
    val title: String,
    val contactName: String,
    val companyName: String,
    val stageName: String,
    val stageColor: String,
    val priority: Int,
)
