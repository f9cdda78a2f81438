/*
 * A serializable value carrying only an id string, with equality generated from it.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable data class CrmCompanyDetail(val id: String)
