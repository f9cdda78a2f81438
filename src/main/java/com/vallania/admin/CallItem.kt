/*
 * Holds one call record; all six fields, even duration, are Strings.
 */
package com.vallania.admin

data class CallItem(
    val from: String,
    val to: String,
    val direction: String,
    val status: String,
    val duration: String,
    val dateCreated: String
)
