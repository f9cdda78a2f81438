/*
 * Marks the shared status "disconnected" when the socket has stopped. With Datadog initialized, it
 * tags RUM socket_status as "auth_failed" if isTerminal is true, or "disconnected" otherwise. Only
 * the terminal case also reports a RUM network error with the throwable, callSid and response
 * code.
 */
package com.vallania.admin

import androidx.compose.runtime.MutableState

import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumErrorSource

import kotlinx.coroutines.CoroutineScope

internal class LiveTranscriptSocketStopped(
    private val isTerminal: Boolean,
    private val t: Throwable?,
    private val sid: String?,
    private val code: Int?,
    private val wsStatusState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        // The status is set before the Datadog check, so it changes even when RUM is not
        // initialized.
        wsStatusState.value = "disconnected"
        if (Datadog.isInitialized()) {
            GlobalRumMonitor.get().addAttribute(
                "lumina.transcription.socket_status",
                if (isTerminal) "auth_failed" else "disconnected"
            )
            if (isTerminal) {
                GlobalRumMonitor.get().addError(
                    "Live transcription auth failed",
                    RumErrorSource.NETWORK,
                    t,
                    mapOf(
                        "callSid" to sid,
                        "responseCode" to code
                    )
                )
            }
        }
    }
}
