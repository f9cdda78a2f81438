/*
 * Call log tab state: the calls start as Loading and the filter starts at All.
 */
package com.vallania.admin.feature.phone.impl

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.CallLogEntry

data class CallLogUiState(
    val calls: Async<List<CallLogEntry>> = Async.Loading(),
    val filter: CallLogFilter = CallLogFilter.All,
)
