package com.vallania.admin

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.FirebaseApp

/**
 * The application: keeps the one instance that non-UI code reads its context from, opens the API
 * response cache, and creates the notification channels that the call notifications post to.
 */
class LuminaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // FirebaseInitProvider has done this already where the platform runs manifest providers first;
        // on a host that does not, this starts Firebase (it returns the existing app otherwise).
        FirebaseApp.initializeApp(this)
        ResponseCache.init(this)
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

        @JvmName("requireInstance")
        fun getInstance(): LuminaApp = instance
    }
}
