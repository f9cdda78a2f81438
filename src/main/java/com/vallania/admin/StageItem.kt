/*
 * Value record pairing a name and color string with an integer count and revenue amount.
 */
package com.vallania.admin

data class StageItem(
    val name: String,
    val color: String,
    val count: Int,
    val revenue: Double,
)
