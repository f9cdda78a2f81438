/*
 * Launched by the caller as a suspend lambda over a coroutine scope; it reports its result only
 * through the shared sentTo, error and sending states.
 */
package com.vallania.admin.auth

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Sends a discovery magic link and records the recipient or the error. */
internal class AuthScreenKeyboardSend(
  private val trimmed: String,
  private val sentTo: MutableState<String?>,
  private val error: MutableState<String?>,
  private val sending: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    try {
      StytchAuthClient.sendDiscoveryMagicLink(trimmed)
      // Set only after the send call returns normally; on failure the recipient is left as it was.
      sentTo.value = trimmed
    } catch (e: StytchAuthException) {
      // The fallback text here is shorter than the button variant's, but it still carries the
      // Stytch error code.
      error.value = e.message ?: "Couldn't send (${e.stytchCode})"
    } catch (e: Exception) {
      error.value = "Network error: ${e.message ?: "unknown"}"
    } finally {
      // Clearing the flag in finally means the sending state is reset on every path.
      sending.value = false
    }
  }
}
