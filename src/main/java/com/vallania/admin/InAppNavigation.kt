/*
 * Builds and sends an Intent that opens MainActivity with a NavigationTarget attached.
 */
package com.vallania.admin

import android.content.Context
import android.content.Intent

/**
 * Starts [MainActivity] with the given navigation [target].
 */
fun Context.openLuminaTarget(target: NavigationTarget) {
    val intent = Intent(this, MainActivity::class.java).apply {
        // NEW_TASK permits launching from a non-Activity Context; SINGLE_TOP reuses an instance
        // already on top.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        NavigationContract.putTarget(this, target)
    }
    startActivity(intent)
}
