/*
 * Turns the repository's active-call polling into one stream shared in appScope, so every
 * collector reads the same poll.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.ActiveCallSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn

class ActiveCallPollerDefault(
    callLog: CallLogRepository,
    appScope: CoroutineScope,
    intervalMillis: Long = 10_000L,
) : ActiveCallPoller {
    /**
     * Polling starts with the first collector and stops 5 seconds after the last one leaves;
     * replay = 1 gives late collectors the latest list at once.
     */
    override val flow: Flow<Async<List<ActiveCallSummary>>> =
        callLog.activeCalls(intervalMillis)
            .shareIn(scope = appScope, started = SharingStarted.WhileSubscribed(5_000), replay = 1)
}
