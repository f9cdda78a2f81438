/*
 * Holds one matched contact as an immutable value: id, name, company and phone must always be
 * given, while the rest have defaults.
 */
package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

/**
 * Generates a kotlinx serializer, so properties that have defaults may be missing from the input
 * and then take those defaults.
 */
@Serializable
data class ContactMatch(
    val id: String,
    val name: String,
    val company: String?,
    val phone: String,
    val email: String? = null,
    val jobTitle: String? = null,
    val stage: String? = null,
    val expectedRevenue: Double = 0.0,
    val source: String = "hubspot",
)
