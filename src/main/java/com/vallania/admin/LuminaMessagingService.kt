package com.vallania.admin

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.Voice

/**
 * Receives the Firebase pushes: Twilio's call invites and cancellations go to [CallManager], and
 * a new device token to [CallManager.setFcmToken].
 */
class LuminaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Runs each time Firebase issues a new token, so CallManager always holds the latest one.
        CallManager.setFcmToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // handleMessage returns false for pushes that are not Twilio call messages. Only their
        // keys are logged, never the values.
        if (!Voice.handleMessage(this, message.data, callInviteListener(this))) {
            Log.d("LuminaMessaging", "Push is not a Twilio call message: ${message.data.keys}")
        }
    }

    /** What Voice makes of a Twilio push: an invite to ring, or the cancelling of one. */
    internal fun callInviteListener(context: Context) = object : MessageListener {
        override fun onCallInvite(callInvite: CallInvite) = CallManager.handleIncomingCall(context, callInvite)

        // callException is not passed on, so a cancellation is handled the same with or without an
        // error.
        override fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?) =
            CallManager.handleCancelledCall(context, cancelledCallInvite)
    }
}
