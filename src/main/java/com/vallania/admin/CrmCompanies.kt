/*
 * A serializable singleton with no properties, so its serialized form carries no data.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable object CrmCompanies
