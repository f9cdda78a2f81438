package com.vallania.admin

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.FirebaseApp
import com.vallania.admin.calls.CallsRepository
import com.vallania.admin.crm.CrmRepository
import com.vallania.admin.core.data.phone.di.phoneDataFlavorModule
import com.vallania.admin.core.data.phone.di.phoneDataSharedModule
import com.vallania.admin.data.appModule
import com.vallania.admin.data.featureFlagsFlavorModule
import com.vallania.admin.data.networkModule
import com.vallania.admin.data.phoneAppModule
import com.vallania.admin.feature.phone.impl.di.phoneFeatureModule
import com.vallania.admin.profile.ProfileDataRepository
import com.vallania.admin.settings.SettingsRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * The application: keeps the one instance that non-UI code reads its context from, logs crashes,
 * opens the API response cache, and creates the notification channels that the call notifications post to.
 */
class LuminaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so any later step in onCreate that reads instance finds it set.
        instance = this
        // Installed before the remaining setup, so it is in place while that setup runs.
        LuminaCrashLogger.install(this)
        // FirebaseInitProvider has done this already where the platform runs manifest providers first;
        // on a host that does not, this starts Firebase (it returns the existing app otherwise).
        FirebaseApp.initializeApp(this)
        ResponseCache.init(this)
        // A process starts the graph once; a host that creates the application again in the same
        // process (Robolectric, test by test) replaces the previous graph.
        stopKoin()
        val koin = startKoin {
            androidContext(this@LuminaApp)
            modules(
                appModule, networkModule, featureFlagsFlavorModule,
                phoneAppModule, phoneDataSharedModule, phoneDataFlavorModule, phoneFeatureModule,
            )
        }.koin
        // Assigned only after startKoin returns, so a non-null value means the graph has started.
        appContainerOrNull = AppContainer(koin)
        IncomingCallAlertManager.initialize(this)
        // Creating an existing channel id again leaves its importance and the user's settings for
        // it unchanged.
        getSystemService(NotificationManager::class.java)?.createNotificationChannels(
            listOf(
                NotificationChannel("incoming_call", "Incoming calls", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CallNotificationService.CHANNEL_ID, "Active call", NotificationManager.IMPORTANCE_LOW)
            )
        )
    }

    companion object {
        lateinit var instance: LuminaApp
            private set

        /** The started graph, as the screens and services read it; null before the app has started. */
        var appContainerOrNull: AppContainer? = null
            private set

        /**
         * The property's generated getter already has the JVM name getInstance. This function is
         * therefore exposed as requireInstance to avoid a signature clash.
         */
        @JvmName("requireInstance")
        fun getInstance(): LuminaApp = instance
    }
}

/** The repositories that the screens and services read, each the started Koin graph's own single instance. */
class AppContainer(koin: Koin) {
    /**
     * Each repository is looked up on first access, not when the container is built.
     */
    val crmRepository: CrmRepository by lazy { koin.get() }
    val callsRepository: CallsRepository by lazy { koin.get() }
    val profileRepository: ProfileDataRepository by lazy { koin.get() }
    val settingsRepository: SettingsRepository by lazy { koin.get() }
}
