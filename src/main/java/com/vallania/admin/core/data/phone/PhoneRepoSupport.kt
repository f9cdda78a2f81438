package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.network.HttpException
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Execute a one-shot fetch and emit Loading -> Success/Error.
 * Errors are captured as Async.Error; HTTP and I/O failures are marked retryable.
 */
internal fun <T> asyncFlow(
  errorMessageId: String,
  fetch: suspend () -> T,
): Flow<Async<T>> = flow {
  // Loading is emitted before fetch starts, so collectors always see it first.
  emit(Async.Loading())
  // runCatching catches every Throwable; only HttpException or IOException produce a retryable
  // message.
  runCatching { fetch() }
    .onSuccess { emit(Async.Success(it)) }
    .onFailure { cause ->
      emit(
        Async.Error(
          cause = cause,
          message = UiMessage(
            id = errorMessageId,
            retry = cause is HttpException || cause is java.io.IOException,
          ),
        ),
      )
    }
}

/** Poll fetch every intervalMillis, emitting Success or a non-retryable Error each time; never emits Loading. */
internal fun <T> pollingFlow(
  errorMessageId: String,
  intervalMillis: Long,
  fetch: suspend () -> T,
): Flow<Async<T>> = flow {
  while (true) {
    // A failed fetch does not end the loop; polling continues after the delay.
    runCatching { fetch() }
      .onSuccess { emit(Async.Success(it)) }
      .onFailure { cause ->
        emit(Async.Error(cause = cause, message = UiMessage(id = errorMessageId, retry = false)))
      }
    // The delay starts after fetch finishes, so each cycle lasts fetch time plus intervalMillis.
    delay(intervalMillis)
  }
}
