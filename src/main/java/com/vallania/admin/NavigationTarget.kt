/*
 * Describes a screen to open: a route key plus an optional phone tab, dial number, channel and CRM
 * id.
 */
package com.vallania.admin

import com.vallania.admin.feature.phone.api.PhoneTabDestination

data class NavigationTarget(
    val routeKey: String,
    val phoneTab: PhoneTabDestination? = null,
    val dialNumber: String? = null,
    val channelId: String? = null,
    val crmId: Int? = null,
)
