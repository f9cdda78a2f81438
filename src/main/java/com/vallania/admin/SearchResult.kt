/*
 * Carries one search hit: two identifiers, display name, subtitle and entity type.
 */
package com.vallania.admin

data class SearchResult(
    val id: Int,
    val hsId: String,
    val name: String,
    val subtitle: String,
    val type: EntityType
)
