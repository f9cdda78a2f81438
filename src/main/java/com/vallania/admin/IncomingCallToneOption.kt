/*
 * One selectable call tone: its source kind, lookup value and display label.
 */
package com.vallania.admin

data class IncomingCallToneOption(
    val source: String,
    val value: String,
    val label: String,
)
