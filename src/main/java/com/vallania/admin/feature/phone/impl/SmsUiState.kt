package com.vallania.admin.feature.phone.impl

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.SmsTemplate
import com.vallania.admin.core.model.phone.SmsThread

/**
 * SMS tab state. The thread list and the open thread are both [Async];
 * the open thread is null while no thread is open.
 *
 * `composeBody` is the plain `String` text being composed.
 */
data class SmsUiState(
    val threads: Async<List<SmsThread>> = Async.Loading(),
    val openThreadPhone: String? = null,
    val openThread: Async<SmsThread>? = null,
    val templates: List<SmsTemplate> = emptyList(),
    val composeBody: String = "",
)
