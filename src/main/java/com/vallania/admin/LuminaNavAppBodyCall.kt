/*
 * Wraps a call to luminaNavAppBody as a no-argument function that passes on the captured route
 * map, tab, flag, nav controller, scope and both badge counters.
 */
package com.vallania.admin

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

class LuminaNavAppBodyCall(
    val map: Map<*, *>,
    val tab: TopLevelTab,
    val flag: Boolean,
    val controller: NavHostController,
    val scope: CoroutineScope,
    val pulseUnreadCount: MutableIntState,
    val missedCallCount: MutableIntState,
) : Function0<Any?> {
    override fun invoke(): Any? =
        luminaNavAppBody(map, tab, flag, controller, scope, pulseUnreadCount, missedCallCount)
}
