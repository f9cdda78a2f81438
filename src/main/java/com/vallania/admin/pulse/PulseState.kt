/*
 * Holds one immutable snapshot of users, channels, messages, per-key reaction lists, typing ids,
 * loading and connection flags, an error text and animation state; every field is a val, so a
 * change means a copy.
 */
package com.vallania.admin.pulse

import org.json.JSONObject

/**
 * The defaults describe the starting state: channels loading, nothing selected or loaded, socket
 * disconnected and no error.
 */
data class PulseState(
    val currentUser:        JSONObject?             = null,
    val allUsers:           List<JSONObject>        = emptyList(),
    val channels:           List<JSONObject>        = emptyList(),
    val selectedChannelId:  Int?                    = null,
    val messages:           List<JSONObject>        = emptyList(),
    val reactions:          Map<Int, List<JSONObject>> = emptyMap(),
    val typingUsers:        Set<Int>                = emptySet(),
    val isLoadingChannels:  Boolean                 = true,
    val isLoadingMessages:  Boolean                 = false,
    val error:              String?                 = null,
    val wsConnected:        Boolean                 = false,
    val animation:          PulseAnimationState     = PulseAnimationState(),
)
