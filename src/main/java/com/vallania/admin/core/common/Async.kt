package com.vallania.admin.core.common

/**
 * Generic, immutable async-state container.
 *
 * The success value, loading flag and error message form a single
 * discriminated union, so "loading and error both set" cannot occur.
 *
 * `previous` lets a screen show stale data while a refresh runs ([Loading])
 * or after a recoverable error ([Error]).
 */
sealed interface Async<out T> {
    /** Initial state OR refresh in progress. `previous` shows stale data. */
    data class Loading<T>(val previous: T? = null) : Async<T>

    /** Loaded successfully. */
    data class Success<T>(val value: T) : Async<T>

    /** Loading failed. `previous` lets the screen show stale data alongside the error. */
    data class Error<T>(
        val cause: Throwable,
        val message: UiMessage,
        val previous: T? = null,
    ) : Async<T>
}
