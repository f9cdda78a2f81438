/*
 * Keeps device connectivity as Compose state and draws two small status widgets.
 * rememberNetworkStatus sets a NetworkStatus from the active network's capabilities. It then
 * registers a callback for internet-capable networks, which overwrites that same state on
 * availability, loss and capability changes, and unregisters it on dispose. OfflineBanner renders
 * whatever status it is given, and StaleDataIndicator separately turns a cache timestamp into a
 * relative age label.
 */
package com.vallania.admin

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reactive network state, kept up to date through a NetworkCallback.
 */
@Composable
fun rememberNetworkStatus(): State<NetworkStatus> {
    val context = LocalContext.current
    // Online is only the value before the effect first runs, which replaces it with the measured
    // status.
    val state = remember { mutableStateOf<NetworkStatus>(NetworkStatus.Online) }

    // Keyed on context, so a new context disposes the old callback before registering a fresh one.
    DisposableEffect(context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Initial state
        val activeNetwork = cm.activeNetwork
        val capabilities = activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // No capabilities or no INTERNET gives Offline, NOT_METERED gives Online, and anything
        // else gives Metered; for example, cellular with internet but without NOT_METERED maps to
        // Metered.
        state.value = when {
            capabilities == null -> NetworkStatus.Offline
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkStatus.Offline
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) -> NetworkStatus.Online
            else -> NetworkStatus.Metered
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val caps = cm.getNetworkCapabilities(network)
                // Null capabilities fall through to Online here, since only a present,
                // non-NOT_METERED capability set yields Metered.
                state.value = if (caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                    NetworkStatus.Metered else NetworkStatus.Online
            }

            override fun onLost(network: Network) {
                // Check if any other network is still available
                val active = cm.activeNetwork
                val activeCaps = active?.let { cm.getNetworkCapabilities(it) }
                // Checks the remaining active network rather than the lost one, and maps any
                // internet-capable network to Online whether metered or not, so this branch never
                // produces Metered.
                state.value = if (activeCaps != null && activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    NetworkStatus.Online else NetworkStatus.Offline
            }

            // Uses the same three-way rule as the initial check, minus the null case, because caps
            // is always supplied here.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                state.value = when {
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> NetworkStatus.Offline
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) -> NetworkStatus.Online
                    else -> NetworkStatus.Metered
                }
            }
        }

        // Only networks that declare INTERNET trigger the callbacks above.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(request, callback)

        // Unregistering here pairs with the registration above, so the callback does not keep
        // writing state after the effect leaves composition.
        onDispose { cm.unregisterNetworkCallback(callback) }
    }

    return state
}

/**
 * Offline banner — slides down from top when connectivity is lost.
 */
@Composable
fun OfflineBanner(networkStatus: NetworkStatus) {
    // Only Offline shows the banner, while Metered and Online both hide it; it expands and fades
    // over 300 ms, anchored to the top edge.
    AnimatedVisibility(
        visible = networkStatus is NetworkStatus.Offline,
        enter = expandVertically(animationSpec = tween(300), expandFrom = Alignment.Top) + fadeIn(tween(300)),
        exit = shrinkVertically(animationSpec = tween(300), shrinkTowards = Alignment.Top) + fadeOut(tween(300))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Lumina.error.copy(alpha = 0.9f))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "📡 OFFLINE — Sales will sync when reconnected",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Shows how old the data on the current screen is.
 * Faint white = recent data. Amber = data older than warnAfterMs.
 */
@Composable
fun StaleDataIndicator(
    cacheTimestamp: Long,
    warnAfterMs: Long = 600_000L, // 10 minutes
    modifier: Modifier = Modifier
) {
    // Zero or negative timestamps render nothing.
    if (cacheTimestamp <= 0) return
    // The age is computed once per composition, so the label only changes when the caller
    // recomposes. A future timestamp gives a negative age, which the next check hides.
    val age = System.currentTimeMillis() - cacheTimestamp
    if (age < 5_000) return // Too fresh to show

    // Integer division floors the unit, so 150_000 ms reads "2m ago", 3_599_999 ms reads "59m ago"
    // and 7_200_000 ms reads "2h ago".
    val ageText = when {
        age < 60_000 -> "Updated just now"
        age < 3_600_000 -> "Updated ${age / 60_000}m ago"
        else -> "Updated ${age / 3_600_000}h ago"
    }
    // The comparison is strict, so data exactly warnAfterMs old (600_000 ms by default) still uses
    // the faint white style.
    val isStale = age > warnAfterMs

    Text(
        text = ageText,
        color = if (isStale) Lumina.warning.copy(alpha = 0.7f) else Color.White.copy(alpha = 0.3f),
        fontSize = 10.sp,
        fontWeight = if (isStale) FontWeight.Medium else FontWeight.Normal,
        modifier = modifier
    )
}
