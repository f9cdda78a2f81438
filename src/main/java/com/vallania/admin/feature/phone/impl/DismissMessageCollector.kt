/*
 * Reacts to each dismiss event by clearing the message state that the caller owns and shares.
 */
package com.vallania.admin.feature.phone.impl

import androidx.compose.runtime.MutableState
import com.vallania.admin.core.common.UiMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears the transient message when a dismiss event arrives.
 */
internal class DismissMessageCollector(private val transientMessage: MutableState<UiMessage?>) : FlowCollector<PhoneHubEvent.DismissMessage> {
    override suspend fun emit(value: PhoneHubEvent.DismissMessage) {
        // Repeated dismisses are harmless, because the value simply stays null.
        transientMessage.value = null
    }
}
