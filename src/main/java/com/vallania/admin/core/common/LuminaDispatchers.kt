/*
 * DefaultLuminaDispatchers implements this with the matching kotlinx Dispatchers, and other
 * implementations can supply different ones.
 */
package com.vallania.admin.core.common

import kotlinx.coroutines.CoroutineDispatcher

/** Injectable set of coroutine dispatchers. */
interface LuminaDispatchers {
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
    val main: CoroutineDispatcher
    val unconfined: CoroutineDispatcher
}
