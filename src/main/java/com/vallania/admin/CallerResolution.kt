/*
 * Holds what is known about one caller's number: names, local record ids, HubSpot ids and how well
 * the match held.
 */
package com.vallania.admin

/**
 * Every field has a default, so a no-argument instance is an Unknown match with no ids.
 */
data class CallerResolution(
    val rawNumber: String = "",
    val displayName: String? = null,
    val companyName: String? = null,
    val leadId: Int? = null,
    val contactId: Int? = null,
    val companyId: Int? = null,
    val hubspotContactId: String? = null,
    val hubspotDealId: String? = null,
    val hubspotCompanyId: String? = null,
    val matchKind: CallerMatchKind = CallerMatchKind.Unknown,
    val detailLabel: String? = null
)
