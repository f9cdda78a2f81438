/*
 * Runs the ongoing-call notification as a foreground service that is driven entirely by intent
 * actions. START promotes the service with an unmuted notification for the caller, UPDATE reposts
 * it under the same id with the given mute state, and STOP removes it and ends the service. The
 * notification's Mute and Hang Up buttons are PendingIntents back to this same service, and their
 * MUTE and HANGUP actions are forwarded to CallManager. No state is kept between commands: each
 * notification is rebuilt from the intent's "from" and "muted" extras.
 */
package com.vallania.admin

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * Foreground service of an ongoing call: one notification with the caller, kept up to date with the
 * mute state, with mute and hang-up actions that go to [CallManager]. Started by CallManager and by
 * MainActivity's picture-in-picture actions.
 */
class CallNotificationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing.
        when (intent?.action) {
            // The phone-call foreground type goes with the notification, and START always shows
            // the unmuted text and the Mute button.
            ACTION_START -> startForeground(
                NOTIFICATION_ID,
                buildNotification(intent.getStringExtra("from"), muted = false),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            )
            // Posting under NOTIFICATION_ID replaces the foreground notification instead of adding
            // a second one.
            ACTION_UPDATE -> getSystemService(NotificationManager::class.java)?.notify(
                NOTIFICATION_ID,
                buildNotification(intent.getStringExtra("from"), intent.getBooleanExtra("muted", false))
            )
            ACTION_STOP -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_MUTE -> CallManager.toggleMute()
            ACTION_HANGUP -> CallManager.hangUp()
        }
        // Not sticky, so a killed process does not get the service restarted with a null intent.
        return START_NOT_STICKY
    }

    private fun buildNotification(from: String?, muted: Boolean): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(from ?: "Unknown")
            .setContentText(if (muted) "Call in progress · muted" else "Call in progress")
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(action(ACTION_MUTE, if (muted) "Unmute" else "Mute", 1))
            .addAction(action(ACTION_HANGUP, "Hang Up", 2))
            .build()
    }

    private fun action(name: String, title: String, requestCode: Int): Notification.Action {
        // The separate actions and request codes 1 and 2 keep the mute and hang-up PendingIntents
        // distinct, and FLAG_UPDATE_CURRENT refreshes an existing one in place.
        val pending = PendingIntent.getService(
            this, requestCode, Intent(this, CallNotificationService::class.java).setAction(name),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Action.Builder(null, title, pending).build()
    }

    companion object {
        const val CHANNEL_ID = "active_call"
        const val NOTIFICATION_ID = 1002
        const val ACTION_START = "com.vallania.admin.START_CALL_SERVICE"
        const val ACTION_UPDATE = "com.vallania.admin.UPDATE_CALL_SERVICE"
        const val ACTION_STOP = "com.vallania.admin.STOP_CALL_SERVICE"
        const val ACTION_MUTE = "com.vallania.admin.MUTE_CALL"
        const val ACTION_HANGUP = "com.vallania.admin.HANGUP_CALL"
    }
}
