package com.vallania.admin

import com.vallania.admin.calls.CallsRepository
import kotlinx.coroutines.CoroutineScope

internal class LuminaNavMarkMissedCallsSeen : suspend (CoroutineScope) -> Unit {
    /**
     * Without an app container a CallsRepository(null) is used, so marking is still attempted
     * before the container exists.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are swallowed; marking calls as seen is best effort.
        runCatching {
            (LuminaApp.appContainerOrNull?.callsRepository ?: CallsRepository(null))
                .markRecentMissedCallsSeen()
        }
    }
}
