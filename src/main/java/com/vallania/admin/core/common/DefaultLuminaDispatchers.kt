/*
 * Each property is a getter that reads the matching Dispatchers member whenever it is accessed,
 * instead of storing the dispatcher in a field.
 */
package com.vallania.admin.core.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** [LuminaDispatchers] backed by the standard [Dispatchers]. */
object DefaultLuminaDispatchers : LuminaDispatchers {
    override val default: CoroutineDispatcher get() = Dispatchers.Default
    override val io: CoroutineDispatcher get() = Dispatchers.IO
    override val main: CoroutineDispatcher get() = Dispatchers.Main
    override val unconfined: CoroutineDispatcher get() = Dispatchers.Unconfined
}
