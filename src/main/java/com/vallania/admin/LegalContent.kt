/*
 * Holds a legal document's slug, title, description, last-updated text, summary and ordered
 * sections.
 */
package com.vallania.admin

internal data class LegalContent(
    val slug: String,
    val title: String,
    val description: String,
    val lastUpdated: String,
    val summary: String,
    val sections: List<LegalSectionContent>
)
