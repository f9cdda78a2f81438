package com.vallania.admin.core.common

/** Returns the success value, or the stale previous value, or null. */
val <T> Async<T>.valueOrNull: T?
    get() = when (this) {
        is Async.Success -> value
        is Async.Loading -> previous
        is Async.Error -> previous
    }

/**
 * Only Loading counts; an Error holding stale data is not loading.
 */
fun <T> Async<T>.isLoading(): Boolean = this is Async.Loading

/**
 * Null for Loading and Success, even when a Loading still holds a previous value.
 */
val <T> Async<T>.errorOrNull: UiMessage?
    get() = (this as? Async.Error)?.message

/** Switches to [Async.Loading], keeping the current or stale value as `previous`. */
fun <T> Async<T>.toLoading(): Async.Loading<T> = Async.Loading(previous = valueOrNull)

/** Map the inner value while preserving loading/error metadata. */
fun <T, R> Async<T>.map(transform: (T) -> R): Async<R> = when (this) {
    is Async.Loading -> Async.Loading(previous = previous?.let(transform))
    is Async.Success -> Async.Success(transform(value))
    is Async.Error -> Async.Error(cause, message, previous = previous?.let(transform))
}
