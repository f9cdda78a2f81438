/*
 * Serializable singleton with no fields, used as a payload-free marker value.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable
object GlobalSearch
