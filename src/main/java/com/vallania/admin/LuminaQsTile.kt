/*
 * Keeps a Quick Settings tile showing whether calls forward to a cell phone, using a
 * SharedPreferences boolean as the cached state the tile is drawn from. Adding the tile fetches
 * the backend value into that cache. Each click flips the cached value, redraws at once, then
 * posts the new value on an IO coroutine and writes the old value back if the post throws.
 * updateTileState is the one place that reads the cache and paints the tile.
 */
package com.vallania.admin

import android.content.Context
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Quick-Settings tile that toggles call forwarding on/off.
 *
 * Pull down the notification shade → tap the tile to flip forwarding.
 * The tile reflects the current state and calls the backend via
 * ApiClient. Survives app restarts via SharedPreferences for instant
 * state on tile draw before the network call completes.
 */
class LuminaQsTile : TileService() {

    companion object {
        private const val TAG = "LuminaQsTile"
        private const val PREFS_NAME = "lumina_qs_tile"
        private const val KEY_FORWARDING = "forwarding_enabled"
    }

    /**
     * Looked up again on every access. A missing key reads as false everywhere below.
     */
    private val prefs get() =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Redraws only from the cache with no network call, so the tile shows the last stored value,
     * or off if nothing was ever stored.
     */
    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        // First add — fetch current state from backend
        fetchForwardingStatus()
    }

    override fun onClick() {
        super.onClick()
        // Captured before the write so the catch block can restore it: cached false gives newState
        // true, and a failed post writes false back.
        val currentlyForwarding = prefs.getBoolean(
            KEY_FORWARDING, false
        )
        val newState = !currentlyForwarding

        // Optimistic UI update
        prefs.edit().putBoolean(
            KEY_FORWARDING, newState
        ).apply()
        updateTileState()

        // Toggle on backend
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val body = JSONObject()
                body.put("enabled", newState)
                // Only a thrown exception triggers the revert, because the returned value is not
                // checked.
                ApiClient.post(
                    "/api/twilio/forwarding", body,
                )
                Log.d(
                    TAG,
                    "Forwarding toggled to: $newState",
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed to toggle forwarding", e)
                // Revert optimistic update on failure
                withContext(Dispatchers.Main) {
                    prefs.edit().putBoolean(
                        KEY_FORWARDING, currentlyForwarding,
                    ).apply()
                    updateTileState()
                }
            }
        }
    }

    private fun fetchForwardingStatus() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = ApiClient.get(
                    "/api/twilio/forwarding",
                )
                // A response without "enabled" is stored as false.
                val enabled = json.optBoolean(
                    "enabled", false,
                )
                prefs.edit().putBoolean(
                    KEY_FORWARDING, enabled,
                ).apply()
                // The cache is written on IO, but the tile redraw is switched to the main thread.
                withContext(Dispatchers.Main) {
                    updateTileState()
                }
                Log.d(
                    TAG,
                    "Fetched forwarding status: $enabled",
                )
            } catch (e: Exception) {
                // On failure the cache is left as it was, so the tile keeps its previous state.
                Log.e(TAG, "Failed to fetch forwarding status", e)
            }
        }
    }

    private fun updateTileState() {
        // qsTile is null while the system is not listening; the cached value is still drawn on the
        // next onStartListening.
        val tile = qsTile ?: return
        val forwarding = prefs.getBoolean(
            KEY_FORWARDING, false,
        )

        tile.label = "Lumina Calls"
        tile.contentDescription = if (forwarding) {
            "Calls forwarding to cell"
        } else {
            "Calls to office only"
        }

        tile.subtitle = if (forwarding) {
            "Forwarding to cell"
        } else {
            "Office only"
        }

        tile.state = if (forwarding) {
            Tile.STATE_ACTIVE
        } else {
            Tile.STATE_INACTIVE
        }

        // Use a phone icon — active vs inactive variant
        tile.icon = Icon.createWithResource(
            this,
            if (forwarding) {
                // On and off use different drawables, the platform call icon versus the app's own
                // resource.
                android.R.drawable.ic_menu_call
            } else {
                R.drawable.ic_call_status
            },
        )

        // Without this call the property changes above never reach the shade.
        tile.updateTile()
    }
}
