package com.vallania.admin.core.common

import kotlinx.coroutines.flow.Flow

/**
 * Single source of truth for runtime feature toggles.
 *
 * Flags default to "OFF" unless a default or override says otherwise.
 */
interface FeatureFlags {

    /** Reads a flag, falling back to [default] when no override is set. */
    fun isEnabled(flag: String, default: Boolean = false): Boolean

    /** Observes the flag as a [Flow] so screens can react to toggles. */
    fun observe(flag: String, default: Boolean = false): Flow<Boolean>

    /** Installs an override for the given flag. */
    fun setOverride(flag: String, value: Boolean)
}
