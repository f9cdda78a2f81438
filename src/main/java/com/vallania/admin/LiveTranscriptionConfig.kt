/*
 * Holds the optional live-transcription WebSocket URL, which is null by default.
 */
package com.vallania.admin

data class LiveTranscriptionConfig(
    val webSocketUrl: String? = null
)
