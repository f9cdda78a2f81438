/*
 * Immutable value pairing a cited source's URI string with its title.
 */
package com.vallania.admin

data class AiCitation(
    val uri: String,
    val title: String,
)
