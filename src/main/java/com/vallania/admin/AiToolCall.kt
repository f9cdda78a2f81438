/*
 * Immutable value holding a tool call's name, two labels and success flag.
 */
package com.vallania.admin

internal data class AiToolCall(
    val name: String,
    val label: String,
    val resultLabel: String,
    val success: Boolean
)
