/*
 * Member-less singleton marked for kotlinx.serialization, so it encodes with no fields.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable
object DebugInfo
