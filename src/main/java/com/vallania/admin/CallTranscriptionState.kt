/*
 * Declares seven constants with no fields or behavior of their own.
 */
package com.vallania.admin

enum class CallTranscriptionState {
  Idle,
  Connecting,
  Live,
  PollingFallback,
  Finalizing,
  Complete,
  Unavailable,
}
