package com.vallania.admin.data

import com.vallania.admin.core.common.FeatureFlags
import com.vallania.admin.core.common.InMemoryFeatureFlags
import org.koin.dsl.module

/**
 * Flavor-local Koin module that binds [FeatureFlags].
 *
 * Only in-memory.
 */
val featureFlagsFlavorModule = module {
    // Registered as a single, so every consumer shares one flag store and an override made through
    // it is seen app-wide until the process ends.
    single<FeatureFlags> { InMemoryFeatureFlags() }
}
