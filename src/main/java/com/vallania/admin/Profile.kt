/*
 * Declares a serializable singleton with no members, so it carries no data.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable
object Profile
