/*
 * A serializable data class whose single id string decides equality and hashing.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable data class CrmContactDetail(val id: String)
