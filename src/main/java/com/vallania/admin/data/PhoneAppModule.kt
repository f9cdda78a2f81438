package com.vallania.admin.data

import com.vallania.admin.SessionStore
import com.vallania.admin.core.network.LuminaHttpClient
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Phone-specific Koin module. Provides (a) the [LuminaHttpClient] backed by
 * [ApiClientHttpClientAdapter], and (b) the `selfPhoneProvider` hook, which
 * returns the signed-in user's assigned phone, or null when it is missing or
 * blank. The provider reads `SessionStore.state` on every call rather than
 * snapshotting it once.
 */
val phoneAppModule =
    module(createdAtStart = false) {
        // The HTTP client is a single instance shared by everyone who injects LuminaHttpClient.
        single<LuminaHttpClient> { ApiClientHttpClientAdapter() }
        // Injected by name. A blank assignedPhone yields null, so callers only need to handle one
        // "no phone" case.
        single<() -> String?>(named("selfPhoneProvider")) {
            { SessionStore.state.value.assignedPhone?.takeIf { it.isNotBlank() } }
        }
    }
