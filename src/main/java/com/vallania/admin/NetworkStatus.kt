package com.vallania.admin

/**
 * Online and Metered both mean connected; only the metered flag separates them.
 */
sealed class NetworkStatus {
    data object Online : NetworkStatus()      // Connected and unmetered
    data object Offline : NetworkStatus()     // No internet connectivity
    data object Metered : NetworkStatus()     // Connected but metered
}
