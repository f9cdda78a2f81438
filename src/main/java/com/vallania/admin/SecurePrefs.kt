package com.vallania.admin

import android.content.Context

/**
 * The app's private preferences (MODE_PRIVATE, readable by this app alone) for flags such as the
 * debug panel's Dev Mode switch.
 */
object SecurePrefs {
    private val prefs
        get() = LuminaApp.instance.getSharedPreferences("lumina_secure_prefs", Context.MODE_PRIVATE)

    /**
     * A key that was never written reads as false.
     */
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    /**
     * apply returns before the write reaches disk; reads in this process see the new value at
     * once.
     */
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
