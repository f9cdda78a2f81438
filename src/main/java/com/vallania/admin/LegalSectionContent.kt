/*
 * Describes one headed section, keeping its paragraphs and bullet points as separate lists.
 */
package com.vallania.admin

internal data class LegalSectionContent(
    val heading: String,
    val paragraphs: List<String>,
    val bullets: List<String>
)
