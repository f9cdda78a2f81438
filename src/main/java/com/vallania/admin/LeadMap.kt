/*
 * Declares a serializable singleton with no properties, so its serialized form carries no data
 * fields.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable
object LeadMap
