package com.vallania.admin.feature.phone.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Requests to open the phone hub on a tab, optionally with a number for the dialer. The phone hub
 * screen applies each request once, by its [Request.version].
 */
object PhoneHubNavigationBus {
    data class Request(val tab: PhoneTabDestination?, val dialNumber: String?, val version: Long)

    private val _requests = MutableStateFlow<Request?>(null)
    val requests: StateFlow<Request?> = _requests.asStateFlow()

    fun navigate(tab: PhoneTabDestination?, dialNumber: String? = null) {
        _requests.value = Request(tab, dialNumber, (_requests.value?.version ?: 0L) + 1)
    }
}
