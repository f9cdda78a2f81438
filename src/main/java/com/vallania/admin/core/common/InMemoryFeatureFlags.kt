/*
 * All flags live in one immutable map held by a StateFlow. Each override replaces the whole map,
 * and observe maps every new map to this flag's value.
 */
package com.vallania.admin.core.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/** In-memory implementation, optionally seeded with default values. */
class InMemoryFeatureFlags(
    seedDefaults: Map<String, Boolean> = emptyMap(),
) : FeatureFlags {

    private val state = MutableStateFlow(seedDefaults)

    override fun isEnabled(flag: String, default: Boolean): Boolean =
        state.value[flag] ?: default

    override fun observe(flag: String, default: Boolean): Flow<Boolean> =
        state.asStateFlow().map { it[flag] ?: default }

    override fun setOverride(flag: String, value: Boolean) {
        // Assigning a new map, rather than changing the old one, is what makes the StateFlow emit.
        state.value = state.value + (flag to value)
    }
}
