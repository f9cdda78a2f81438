/*
 * Ends a Compose disposable effect by unregistering the broadcast receiver and closing the current
 * transcript socket, if one is set, with normal-closure code 1000.
 */
package com.vallania.admin

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import okhttp3.WebSocket

class LiveTranscriptOverlayDisposal(
    private val context: Context,
    private val receiver: BroadcastReceiver,
    private val wsRef: MutableState<WebSocket?>
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
        wsRef.value?.close(1000, "Disposed")
    }
}
