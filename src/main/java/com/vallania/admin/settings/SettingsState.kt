/*
 * Immutable state holding a loading flag (true by default), an AppSettings value and an optional
 * message.
 */
package com.vallania.admin.settings

data class SettingsState(
    val isLoading: Boolean = true,
    val settings: AppSettings = AppSettings(),
    val message: String? = null,
)
