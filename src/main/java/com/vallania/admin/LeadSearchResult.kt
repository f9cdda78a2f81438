/*
 * A lead search hit with id, title, contact and company, visible only within this module.
 */
package com.vallania.admin

internal data class LeadSearchResult(
    val id: Int,
    val title: String,
    val contactName: String,
    val companyName: String,
)
