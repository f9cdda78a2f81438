/*
 * A file-private value holding a label, remaining minutes and an overdue flag.
 */
package com.vallania.admin

private data class CountdownInfo(val label: String, val minutesLeft: Long, val overdue: Boolean)
