package com.vallania.admin.pulse

import kotlinx.serialization.Serializable

/**
 * Serialized with type defaulting to auth; only the token varies.
 */
@Serializable
data class WsAuthMessage(val type: String = "auth", val token: String)
