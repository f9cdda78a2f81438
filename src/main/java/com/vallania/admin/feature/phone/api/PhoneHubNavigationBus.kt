package com.vallania.admin.feature.phone.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Requests to open the phone hub on a tab, optionally with a number for the dialer. The phone hub
 * screen applies each request once, by its [Request.version].
 */
object PhoneHubNavigationBus {
    /**
     * Equal tab and number still differ by [version]. StateFlow drops a value equal to the current
     * one, so only a new version lets a repeated request through.
     */
    data class Request(val tab: PhoneTabDestination?, val dialNumber: String?, val version: Long)

    /**
     * Null means no request is pending.
     */
    val requests: StateFlow<Request?> = MutableStateFlow(null)
}
