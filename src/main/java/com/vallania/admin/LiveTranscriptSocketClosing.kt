/*
 * Marks the shared status "disconnected" while the socket is still closing. With Datadog
 * initialized, it tags RUM socket_status as "closing", which is its only difference from the
 * closed action.
 */
package com.vallania.admin

import androidx.compose.runtime.MutableState

import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRumMonitor

import kotlinx.coroutines.CoroutineScope

internal class LiveTranscriptSocketClosing(
    private val wsStatusState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        wsStatusState.value = "disconnected"
        if (Datadog.isInitialized()) {
            GlobalRumMonitor.get().addAttribute("lumina.transcription.socket_status", "closing")
        }
    }
}
