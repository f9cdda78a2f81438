/*
 * Holds action text and an optional due-date string; new items start selected unless told
 * otherwise.
 */
package com.vallania.admin

data class PostCallActionItem(
    val id: String,
    val text: String,
    val dueDateIso: String? = null,
    val selected: Boolean = true
)
