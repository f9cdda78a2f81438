package com.vallania.admin.feature.phone.impl

import androidx.compose.runtime.MutableState
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies the tab carried by a navigation event, if any, to the selected-tab state.
 */
internal class HandleNavigationCollector(private val selectedTab: MutableState<PhoneTabDestination>) : FlowCollector<PhoneHubEvent.HandleNavigation> {
    /**
     * Writes the selected-tab state directly. Compose readers of that state pick up the new tab
     * when they next recompose.
     */
    override suspend fun emit(value: PhoneHubEvent.HandleNavigation) {
        // A null tab leaves the current selection as it is, so a navigation event without a tab
        // never resets it to any default.
        value.tab?.let { selectedTab.value = it }
    }
}
