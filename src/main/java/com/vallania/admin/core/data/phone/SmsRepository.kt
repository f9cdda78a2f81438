/*
 * Defines the SMS data contract: reads of messages and threads arrive as flows of Async states,
 * while sending is one suspending call.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.SmsMessage
import com.vallania.admin.core.model.phone.SmsThread
import kotlinx.coroutines.flow.Flow

interface SmsRepository {
  fun messages(limit: Int = 200): Flow<Async<List<SmsMessage>>>
  fun threads(limit: Int = 200): Flow<Async<List<SmsThread>>>
  fun thread(phone: String): Flow<Async<SmsThread>>
  /**
   * Failure comes back as a failed Result, not an Async.Error.
   */
  suspend fun send(to: String, body: String): Result<SmsMessage>
}
