/*
 * Declares a source of the currently active calls, each emission wrapped in Async.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.ActiveCallSummary
import kotlinx.coroutines.flow.Flow

interface ActiveCallPoller {
    val flow: Flow<Async<List<ActiveCallSummary>>>
}
