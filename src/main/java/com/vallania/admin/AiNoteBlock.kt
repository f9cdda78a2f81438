/*
 * Immutable note block with id, title and content; editable defaults to true.
 */
package com.vallania.admin

data class AiNoteBlock(
    val id: String,
    val title: String,
    val content: String,
    val editable: Boolean = true,
)
