/*
 * Defines the serializable auth payload that pairs a token with a type tag.
 */
package com.vallania.admin.pulse

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes "auth" even when type keeps its default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WsAuthMessage(@EncodeDefault val type: String = "auth", val token: String)
