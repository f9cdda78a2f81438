package com.vallania.admin.pulse

import kotlinx.serialization.Serializable

/**
 * A message frame received over the Pulse WebSocket.
 */
@Serializable
data class WsMessage(
    val type: String,
    val channelId: Int? = null,
    val content: String? = null,
    val id: Int? = null,
)
