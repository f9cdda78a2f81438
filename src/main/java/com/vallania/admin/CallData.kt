/*
 * Holds a call's creation date, status text and duration as an Int.
 */
package com.vallania.admin

data class CallData(
    val dateCreated: String,
    val duration: Int,
    val status: String
)
