/*
 * Carries navigation targets through Intent extras and reads them back. putTarget writes a
 * NavigationTarget under private extra keys. parse reads those keys first; when no route key is
 * set, it passes the "navigate_to" extra to parseRoute, which maps a path-and-query string onto
 * the ROUTE_ constants.
 */
package com.vallania.admin

import android.content.Intent
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import java.net.URLDecoder

/**
 * putTarget and parse both use these keys, so they must stay the same for a target to come back
 * intact.
 */
private const val EXTRA_ROUTE_KEY = "route_key"
private const val EXTRA_PHONE_TAB = "phone_tab"
private const val EXTRA_DIAL_NUMBER = "dial_number"
private const val EXTRA_CHANNEL_ID = "channel_id"
private const val EXTRA_CRM_ID = "crm_id"

object NavigationContract {
    const val ROUTE_DASHBOARD = "dashboard"
    const val ROUTE_PHONE = "phone"
    const val ROUTE_PULSE = "pulse"
    const val ROUTE_CRM = "crm"
    const val ROUTE_PROFILE = "profile"
    const val ROUTE_ACTIVE_CALL = "active_call"
    const val ROUTE_SETTINGS = "settings"
    const val ROUTE_AI_ASSISTANT = "ai_assistant"

    fun putTarget(intent: Intent, target: NavigationTarget): Intent = intent.apply {
        putExtra(EXTRA_ROUTE_KEY, target.routeKey)
        target.phoneTab?.let { putExtra(EXTRA_PHONE_TAB, it.wireValue) }
        // Blank dial numbers and channel ids are not written, so parse returns them as null.
        target.dialNumber?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_DIAL_NUMBER, it) }
        target.channelId?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_CHANNEL_ID, it) }
        target.crmId?.let { putExtra(EXTRA_CRM_ID, it) }
    }

    fun parse(intent: Intent?): NavigationTarget? {
        if (intent == null) return null

        // The key is lowercased so that "PHONE" equals ROUTE_PHONE. It is not checked against the
        // known routes, so any non-blank string is accepted.
        val routeKey = intent.getStringExtra(EXTRA_ROUTE_KEY)?.lowercase()
        if (!routeKey.isNullOrBlank()) {
            // crmId is read only when its extra exists, and both the -1 default and any negative
            // value become null.
            return NavigationTarget(
                routeKey = routeKey,
                phoneTab = PhoneTabDestination.fromWireValue(intent.getStringExtra(EXTRA_PHONE_TAB)),
                dialNumber = intent.getStringExtra(EXTRA_DIAL_NUMBER),
                channelId = intent.getStringExtra(EXTRA_CHANNEL_ID),
                crmId = intent.takeIf { it.hasExtra(EXTRA_CRM_ID) }?.getIntExtra(EXTRA_CRM_ID, -1)?.takeIf { it >= 0 },
            )
        }

        // No explicit route key: fall back to a route string in "navigate_to"
        val fromNotification = parseRoute(intent.getStringExtra("navigate_to")) ?: return null
        // The channel id comes from its own extra and replaces whatever parseRoute set.
        return fromNotification.copy(
            channelId = intent.getStringExtra("channel_id") ?: intent.getStringExtra("channel_id"),
        )
    }

    fun parseRoute(raw: String?): NavigationTarget? {
        // Null, empty or whitespace-only input returns null, and " /Phone " is handled like
        // "/phone".
        val normalized = raw?.trim()?.lowercase().orEmpty()
        if (normalized.isBlank()) return null

        // For example, "/phone?tab=calls" gives value "phone?tab=calls", path "phone" and a query
        // map of tab to calls.
        val value = normalized.removePrefix("/")
        val path = value.substringBefore("?")
        // With no "?" the query part is empty, its single empty piece has no "=", and the map ends
        // up empty.
        val queryMap = value.substringAfter("?", "")
            .split("&")
            .mapNotNull {
                // limit = 2 keeps any later "=" inside the value, so "dial=a=b" maps dial to
                // "a=b".
                val parts = it.split("=", limit = 2)
                if (parts.size == 2) parts[0] to parts[1] else null
            }
            .toMap()

        // A lone "/" leaves an empty path and opens the dashboard. A dial value that fails URL
        // decoding becomes null instead of throwing.
        return when (path) {
            "phone" -> NavigationTarget(
                routeKey = ROUTE_PHONE,
                phoneTab = PhoneTabDestination.fromWireValue(queryMap["tab"]),
                dialNumber = queryMap["dial"]?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() },
            )
            "active-call", "active_call" -> NavigationTarget(ROUTE_ACTIVE_CALL)
            "pulse" -> NavigationTarget(ROUTE_PULSE)
            "crm" -> NavigationTarget(ROUTE_CRM)
            "profile" -> NavigationTarget(ROUTE_PROFILE)
            "settings" -> NavigationTarget(ROUTE_SETTINGS)
            "dashboard", "home", "" -> NavigationTarget(ROUTE_DASHBOARD)
            // Aliases matched against the whole value, query included
            else -> when (value) {
                "home", "dashboard" -> NavigationTarget(ROUTE_DASHBOARD)
                "dialer", "calls", "voicemail", "sms", "phone" -> NavigationTarget(
                    ROUTE_PHONE,
                    PhoneTabDestination.fromWireValue(value),
                )
                "chat", "pulse" -> NavigationTarget(ROUTE_PULSE)
                "leads", "contacts", "crm" -> NavigationTarget(ROUTE_CRM)
                "profile" -> NavigationTarget(ROUTE_PROFILE)
                "settings" -> NavigationTarget(ROUTE_SETTINGS)
                "active-call", "active_call", "call" -> NavigationTarget(ROUTE_ACTIVE_CALL)
                else -> null
            }
        }
    }
}
