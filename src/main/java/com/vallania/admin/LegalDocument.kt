/*
 * Pairs a document slug with a fallback title and a content URL.
 */
package com.vallania.admin

private data class LegalDocument(
    val slug: String,
    val fallbackTitle: String,
    val contentUrl: String
)
