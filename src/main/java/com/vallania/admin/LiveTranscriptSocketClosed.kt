/*
 * Sets the shared status to "disconnected" when the socket has closed. When Datadog is
 * initialized, it also records the RUM socket_status attribute as "closed".
 */
package com.vallania.admin

import androidx.compose.runtime.MutableState

import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRumMonitor

import kotlinx.coroutines.CoroutineScope

internal class LiveTranscriptSocketClosed(
    private val wsStatusState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        wsStatusState.value = "disconnected"
        if (Datadog.isInitialized()) {
            GlobalRumMonitor.get().addAttribute("lumina.transcription.socket_status", "closed")
        }
    }
}
