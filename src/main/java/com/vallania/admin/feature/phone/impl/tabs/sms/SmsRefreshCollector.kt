package com.vallania.admin.feature.phone.impl.tabs.sms

import androidx.compose.runtime.MutableState
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import kotlinx.coroutines.flow.FlowCollector

// Bumps the refresh tick when a refresh is requested for the SMS tab.
internal class SmsRefreshCollector(
    private val refreshTick: MutableState<Int>,
) : FlowCollector<PhoneHubEvent.Refresh> {

    /**
     * The read and write of refreshTick are separate, so two concurrent emits could read the same
     * value and lose one bump.
     */
    override suspend fun emit(value: PhoneHubEvent.Refresh) {
        // Refresh requests for other tabs are ignored here.
        if (value.tab == PhoneTabDestination.Sms) {
            // Each matching refresh raises the count by one, for example 3 becomes 4. Past
            // Int.MAX_VALUE the Int addition wraps to a negative value.
            refreshTick.value = refreshTick.value + 1
        }
    }
}
