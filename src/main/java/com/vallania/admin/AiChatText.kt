/*
 * Pairs text extracted from an AI chat response with its source key; both null when none.
 */
package com.vallania.admin

data class AiChatText(
    val text: String?,
    val source: String?,
)
