package com.vallania.admin

/**
 * Reads and writes an app preference through the store its caller names, such as [SecurePrefs].
 */
object AppPreferences {
    /**
     * Defaults for missing keys come from read, not from this object.
     */
    fun getBool(key: String, read: (String) -> Boolean): Boolean = read(key)

    fun putBoolean(key: String, value: Boolean, write: (String, Boolean) -> Unit) = write(key, value)
}
