/*
 * Registers the app's dependencies as Koin singletons. A Room database built with the Android
 * context supplies the offline cache DAO, which the CRM and calls repositories receive. The
 * profile repository gets the network data source through its interface binding. Each `single` is
 * created once and shared, and `bind` lets callers ask for the interface type instead of the
 * concrete class.
 */
package com.vallania.admin.data

import androidx.room.Room
import com.vallania.admin.TwilioNumberDirectory
import com.vallania.admin.UpdateManager
import com.vallania.admin.calls.CallsDataRepository
import com.vallania.admin.calls.CallsRepository
import com.vallania.admin.crm.CrmDataRepository
import com.vallania.admin.crm.CrmRepository
import com.vallania.admin.profile.KtorProfileDataSource
import com.vallania.admin.profile.ProfileDataRepository
import com.vallania.admin.profile.ProfileNetworkDataSource
import com.vallania.admin.profile.ProfileRepository
import com.vallania.admin.pulse.PulseWebSocketRepository
import com.vallania.admin.settings.SettingsRepository
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.bind
import org.koin.dsl.module

val appModule = module {
    // --- Local persistence (offline cache of contacts + calls) ---
    single {
        Room.databaseBuilder(
            androidContext(),
            LuminaDatabase::class.java,
            "lumina_offline_cache.db"
        ).fallbackToDestructiveMigration(true).build()
    }
    // The DAO comes from the single database instance, so both repositories below share one
    // database.
    single { get<LuminaDatabase>().offlineCacheDao() }

    // Directorio de números Twilio
    single { TwilioNumberDirectory() }

    // Gestor de actualizaciones in-app
    single { UpdateManager(get()) }

    // Data Sources
    single { KtorProfileDataSource(client = get()) } bind ProfileNetworkDataSource::class
    single { PulseWebSocketRepository(get()) }
    single { SettingsRepository(get()) }

    // Repositories (bound to their domain interfaces)
    single {
        ProfileRepository(network = get())
    } bind ProfileDataRepository::class
    single { CrmRepository(cacheDao = get()) } bind CrmDataRepository::class
    single { CallsRepository(dao = get()) } bind CallsDataRepository::class
}
