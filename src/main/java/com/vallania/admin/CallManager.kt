/*
 * Manages incoming Twilio Voice calls for the whole process as one singleton. initialize must run
 * first: it stores the application context, registers a Telecom phone account, registers for FCM
 * push with Twilio and starts listening to a paired watch. Until then, most methods return early
 * because appContext is null. Each invite is recorded in CallSessionStore and looked up in the CRM
 * on a background thread. It is then announced to the watch and to Telecom, or to a full-screen
 * notification, and a 30-second auto-reject timer is armed. Answering hands control to a
 * Call.Listener, whose callbacks drive the foreground service, the proximity wake lock, the watch
 * and the in-app broadcasts.
 */
package com.vallania.admin

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice
import org.json.JSONObject

/**
 * The state is shared between the main thread, the CRM lookup thread, Twilio SDK callbacks and
 * watch messages, which is why the call fields are volatile.
 */
object CallManager {
    private const val TAG = "CallManager"

    /**
     * Set only by initialize. While it is null, answerCall, rejectCall, watch messages, broadcasts
     * and the foreground-service calls all return without doing anything.
     */
    private var appContext: Context? = null
    /**
     * Kept after initialize so that setFcmToken can register as soon as a push token turns up
     * later.
     */
    var accessToken: String? = null
    var fcmToken: String? = null
    var identity: String? = null

    // Active Twilio state
    @Volatile var activeCallInvite: CallInvite? = null
    /**
     * Set from accept's return value and again in onConnected, and cleared on connect failure or
     * disconnect. The invite timeout reads it as "the invite was answered".
     */
    @Volatile var activeCall: Call? = null
    @Volatile var cancelledCallInvite: CancelledCallInvite? = null
    /**
     * Written by the CRM lookup thread and read on the main thread. It holds "Name (Company)" when
     * a company is known, otherwise just the name. It is reset to null for each new invite.
     */
    @Volatile var callerDisplayName: String? = null
    @Volatile var isMuted: Boolean = false

    /** Why the last invite or call ended, as a Telecom DisconnectCause code for its connection. */
    @Volatile var endCause: Int = DisconnectCause.UNKNOWN

    // Phone account
    private var phoneAccountHandle: PhoneAccountHandle? = null

    // Proximity sensor wake lock
    private var proximityWakeLock: PowerManager.WakeLock? = null

    /** Keeps the FCM token of this device, which registerWithTwilio registers with. */
    @JvmName("updateFcmToken")
    fun setFcmToken(token: String) {
        // If initialize has already stored an access token, registration happens right away.
        // Otherwise initialize registers later using the token stored here.
        fcmToken = token
        accessToken?.let { registerWithTwilio(it) }
    }

    /**
     * The phone account is registered before Twilio registration so that phoneAccountHandle exists
     * by the time any invite arrives. Without it, handleIncomingCall falls back to its own
     * notification.
     */
    fun initialize(context: Context, token: String, userIdentity: String) {
        // The application context is kept rather than the caller's context, so the singleton holds
        // no Activity.
        appContext = context.applicationContext
        accessToken = token
        identity = userIdentity

        // Register phone account with Telecom system
        registerPhoneAccount(context)

        // Register with Twilio Voice SDK
        registerWithTwilio(token)

        // Start watch listener
        listenForWatchCommands(context)
    }

    private fun registerPhoneAccount(context: Context) {
        // Without a TelecomManager the handle stays null, and every invite uses the notification
        // fallback.
        val telecomManager = context.getSystemService(TelecomManager::class.java) ?: return

        val componentName = ComponentName(context, LuminaConnectionService::class.java)
        // The handle id is fixed, so each registration refers to the same account, and Telecom
        // updates it instead of adding another.
        phoneAccountHandle = PhoneAccountHandle(componentName, "VallaNia")

        val phoneAccount = PhoneAccount.builder(phoneAccountHandle!!, "Acme Suite")
            .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
            .setHighlightColor(0xFF3B82F6.toInt())
            .setShortDescription("Acme Suite Business Phone")
            .setSupportedUriSchemes(listOf("tel", "sip"))
            .build()

        telecomManager.registerPhoneAccount(phoneAccount)
        Log.d(TAG, "Phone account registered: ${phoneAccountHandle?.id}")
    }

    private fun registerWithTwilio(token: String) {
        // Without an FCM token registration waits: setFcmToken registers once the token arrives.
        val deviceToken = fcmToken ?: run {
            Log.w(TAG, "No FCM token available yet — will register later")
            return
        }

        // This binds the access token to the FCM device token so that Twilio pushes invites to
        // this device. The listener only logs, so a failed registration is not retried here.
        Voice.register(
            token,
            Voice.RegistrationChannel.FCM,
            deviceToken,
            object : RegistrationListener {
                override fun onRegistered(accessToken: String, fcmToken: String) {
                    Log.d(TAG, "Registered with Twilio Voice")
                }

                override fun onError(
                    registrationException: RegistrationException,
                    accessToken: String,
                    fcmToken: String
                ) {
                    Log.e(TAG, "Twilio registration failed: ${registrationException.message}")
                }
            }
        )
    }

    // Handles an incoming call invite
    fun handleIncomingCall(context: Context, callInvite: CallInvite) {
        // Stored first so that the timeout, answerCall and rejectCall can find the pending invite.
        activeCallInvite = callInvite
        val from = callInvite.from ?: "Unknown"
        val callSid = callInvite.callSid
        // Per-call state is cleared so a previous call's name or end cause does not carry over to
        // this one.
        callerDisplayName = null // Reset
        endCause = DisconnectCause.UNKNOWN
        CallSessionStore.ringing(callSid, from)

        Log.d(TAG, "Incoming call from: $from, SID: $callSid")

        // CRM caller-ID lookup (runs async)
        Thread {
            try {
                // Everything except '+' and digits is stripped, so "+1 (555) 010-2030" becomes
                // "+15550102030". A client identity such as "client:alice" becomes empty.
                val cleanNumber = from.replace(Regex("[^+\\d]"), "")
                // Inputs under 7 characters are not treated as phone numbers: no lookup is made
                // and no caller resolution is recorded.
                if (cleanNumber.length < 7) return@Thread

                // The system property "lumina.crm.base_url" points the lookup elsewhere (tests: a local server).
                val host = System.getProperty("lumina.crm.base_url") ?: "https://admin.crm-host.example"
                // URLEncoder turns '+' into %2B, so the server receives the leading plus instead
                // of a space.
                val url = "$host/api/crm/caller-lookup?phone=${java.net.URLEncoder.encode(cleanNumber, "UTF-8")}"
                val request = okhttp3.Request.Builder().url(url).build()
                // A new client is built for each lookup, with 3-second connect and read timeouts,
                // so a slow CRM gives up quickly.
                val client = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
                val response = client.newCall(request).execute()
                // A non-2xx reply records no resolution at all, which is different from the
                // explicit no-match result below.
                if (response.isSuccessful) {
                    // A missing body is parsed as "{}", so every name comes out empty and the
                    // no-match branch runs.
                    val bodyStr = response.body?.string() ?: "{}"
                    val json = org.json.JSONObject(bodyStr)
                    // Try contact first, then lead
                    val contactName = json.optJSONObject("contact")?.optString("name", "") ?: ""
                    val leadName = json.optJSONObject("lead")?.optString("contact_name", "") ?: ""
                    val companyName = json.optJSONObject("company")?.optString("name", "") ?: ""
                    // A contact name wins over a lead name, and blank counts as missing. Contact
                    // "X" with company "Y" gives "X (Y)"; with a blank company it gives just "X".
                    val name = if (contactName.isNotBlank()) contactName
                              else if (leadName.isNotBlank()) leadName
                              else null

                    if (name != null) {
                        callerDisplayName = if (companyName.isNotBlank()) "$name ($companyName)" else name
                        Log.d(TAG, "CRM lookup: $from → $callerDisplayName")
                        // The store gets name and company as separate fields, while
                        // callerDisplayName keeps the combined text.
                        CallSessionStore.setCallerResolution(
                            CallerResolution(
                                rawNumber = from,
                                displayName = name,
                                companyName = companyName.ifBlank { null },
                                matchKind = CallerMatchKind.Matched
                            )
                        )
                    } else {
                        Log.d(TAG, "CRM lookup: no match for $from")
                        CallSessionStore.setCallerResolution(CallerResolution(rawNumber = from))
                    }
                }
                response.close()
            } catch (e: Exception) {
                Log.w(TAG, "CRM lookup failed for $from", e)
            }
        }.start()

        // Notify watch
        sendCallStateToWatch("ringing", from, callSid)

        // Set 30-second timeout for call invite; an earlier invite's timer goes with its handler
        callInviteTimeoutHandler?.removeCallbacksAndMessages(null)
        callInviteTimeoutHandler = Handler(Looper.getMainLooper())
        callInviteTimeoutHandler?.postDelayed({
            // This acts only if the invite is still pending and unanswered. The MISSED cause ends
            // the Telecom connection as a missed call rather than a rejection.
            if (activeCallInvite != null && activeCall == null) {
                Log.w(TAG, "Call invite timeout (30s) — auto-rejecting")
                rejectCall(DisconnectCause.MISSED)
            }
        }, 30_000)

        val displayFrom = callerDisplayName ?: from

        // Report to Telecom system (shows native incoming call UI)
        val telecomManager = context.getSystemService(TelecomManager::class.java)
        val handle = phoneAccountHandle

        if (telecomManager != null && handle != null) {
            // Telecom passes these extras on to the phone account's ConnectionService when it
            // creates the incoming connection.
            val extras = Bundle().apply {
                putString("call_sid", callSid)
                putString("from", displayFrom)
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, 0) // audio only
            }

            // Either failure falls back to the app's own notification, so the caller is still
            // shown.
            try {
                telecomManager.addNewIncomingCall(handle, extras)
                Log.d(TAG, "Incoming call added to Telecom system")
            } catch (e: SecurityException) {
                Log.e(TAG, "SecurityException adding incoming call — phone account may not be enabled", e)
                // Fall back to our own notification
                showIncomingCallNotification(context, callInvite)
            } catch (e: Exception) {
                Log.e(TAG, "Error adding incoming call to Telecom", e)
                showIncomingCallNotification(context, callInvite)
            }
        } else {
            // Fallback if telecom not available
            showIncomingCallNotification(context, callInvite)
        }
    }

    private fun showIncomingCallNotification(context: Context, callInvite: CallInvite) {
        // Uses the CRM name if the lookup has already finished, otherwise the raw caller,
        // otherwise "Unknown".
        val from = callerDisplayName ?: callInvite.from ?: "Unknown"
        val nm = context.getSystemService(NotificationManager::class.java)

        // Full-screen intent for lock screen
        val fullScreenIntent = Intent(context, IncomingCallActivity::class.java).apply {
            putExtra("from", from)
            putExtra("call_sid", callInvite.callSid)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, each new invite overwrites the extras of
        // the same PendingIntent instead of creating another one.
        val fullScreenPending = PendingIntent.getActivity(
            context, 0, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Posts to the "incoming_call" channel. On API 26 and later, a notification on a channel
        // that does not exist is not shown.
        val notification = Notification.Builder(context, "incoming_call")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Incoming Call")
            .setContentText("Call from $from")
            .setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(fullScreenPending, true)
            .setOngoing(true)
            .setAutoCancel(false)
            .build()

        // Notification id 1001 is shared with answerCall and endSession, which cancel it by that
        // id; they must change together.
        nm?.notify(1001, notification)
    }

    /**
     * The caller gave up before an answer. The timer is disarmed so it will not try to reject an
     * invite that is already gone, and the session ends as MISSED.
     */
    fun handleCancelledCall(context: Context, cancelled: CancelledCallInvite) {
        cancelledCallInvite = cancelled
        callInviteTimeoutHandler?.removeCallbacksAndMessages(null)
        activeCallInvite = null
        Log.d(TAG, "Call cancelled: ${cancelled.callSid}")

        // Dismiss notification
        val nm = context.getSystemService(NotificationManager::class.java)
        nm?.cancel(1001)
        endSession(DisconnectCause.MISSED)
        sendCallStateToWatch("cancelled")
        notifyActivity("cancelled", "{}")
    }

    // The invite or call is over: its workspace goes idle, with the cause its Telecom connection
    // ends with, and the incoming-call notification goes.
    private fun endSession(cause: Int) {
        // This is where each end path (cancel, reject, connect failure, disconnect) clears
        // CallSessionStore and records the cause. Cancelling notification 1001 again does nothing
        // if it is already gone.
        endCause = cause
        CallSessionStore.clear()
        appContext?.getSystemService(NotificationManager::class.java)?.cancel(1001)
    }

    fun answerCall() {
        // With no pending invite, for example a watch ANSWER while nothing is ringing, nothing
        // happens.
        val invite = activeCallInvite ?: return
        val ctx = appContext ?: return

        // Cancel the 30-second timeout
        callInviteTimeoutHandler?.removeCallbacksAndMessages(null)
        ctx.getSystemService(NotificationManager::class.java)?.cancel(1001)
        // The phase stays Connecting until onConnected moves the session to connected.
        CallSessionStore.setPhase(CallConnectionPhase.Connecting)

        // accept returns a Call at once, and the listener callbacks arrive later. activeCall is
        // therefore non-null before onConnected runs.
        activeCall = invite.accept(ctx, object : Call.Listener {
            override fun onConnected(call: Call) {
                Log.d(TAG, "Call connected: ${call.sid}")
                activeCall = call
                // Prefers the CRM name, then the SDK's caller, then "Unknown". A lookup that
                // finishes during ringing is picked up here.
                val displayName = callerDisplayName ?: call.from ?: "Unknown"
                CallSessionStore.connected(call.sid, displayName, System.currentTimeMillis())
                notifyActivity("connected", JSONObject(mapOf("callSid" to call.sid, "from" to displayName)).toString())
                // Start foreground service
                startCallForegroundService(displayName, call.sid ?: "")
                // Enable proximity sensor wake lock (screen off near ear)
                acquireProximityLock()
                sendCallStateToWatch("connected", displayName, call.sid ?: "")
            }

            override fun onConnectFailure(call: Call, error: CallException) {
                Log.e(TAG, "Call connect failed: ${error.errorCode} ${error.message}")
                activeCall = null
                activeCallInvite = null
                endSession(DisconnectCause.ERROR)
                notifyActivity("failed", JSONObject(mapOf("error" to error.message)).toString())
            }

            override fun onDisconnected(call: Call, error: CallException?) {
                Log.d(TAG, "Call disconnected: ${call.sid}")
                activeCall = null
                activeCallInvite = null
                isMuted = false
                // An SDK error gives ERROR. Otherwise LOCAL if hangUp set it first, else REMOTE.
                // So hangUp then a clean disconnect gives LOCAL, and the far end hanging up gives
                // REMOTE.
                endSession(
                    when {
                        error != null -> DisconnectCause.ERROR
                        endCause == DisconnectCause.LOCAL -> DisconnectCause.LOCAL
                        else -> DisconnectCause.REMOTE
                    }
                )
                notifyActivity("disconnected", "{}")
                // Stop foreground service
                stopCallForegroundService()
                // Release proximity wake lock
                releaseProximityLock()
                sendCallStateToWatch("disconnected")
            }

            override fun onRinging(call: Call) {
                Log.d(TAG, "Call ringing")
                notifyActivity("ringing", "{}")
            }

            override fun onReconnecting(call: Call, error: CallException) {
                Log.w(TAG, "Call reconnecting: ${error.message}")
                notifyActivity("reconnecting", "{}")
            }

            override fun onReconnected(call: Call) {
                Log.d(TAG, "Call reconnected")
                notifyActivity("reconnected", "{}")
            }
        })

        // The invite is cleared right after accept, so a late timeout or reject no longer finds
        // anything to act on.
        activeCallInvite = null
    }

    /**
     * Defaults to REJECTED, and the timeout passes MISSED. With no pending invite, reject is
     * skipped but the session end, watch message and broadcast still happen.
     */
    fun rejectCall(cause: Int = DisconnectCause.REJECTED) {
        val ctx = appContext ?: return
        callInviteTimeoutHandler?.removeCallbacksAndMessages(null)
        activeCallInvite?.reject(ctx)
        activeCallInvite = null
        endSession(cause)
        sendCallStateToWatch("rejected")
        notifyActivity("rejected", "{}")
    }

    fun hangUp() {
        // Set before disconnecting so that onDisconnected can tell a local hang-up from a remote
        // one. With no active call, only endCause changes, and the next invite resets it.
        endCause = DisconnectCause.LOCAL
        activeCall?.disconnect()
    }

    fun toggleMute() {
        val call = activeCall ?: return
        // The mute state lives in this field and is not read back from the Call. The flag is
        // flipped first and then applied.
        isMuted = !isMuted
        call.mute(isMuted)
        CallSessionStore.setMuted(isMuted)
        // The Kotlin boolean prints as true or false, giving valid JSON such as {"muted":true}.
        notifyActivity("mute", """{"muted":$isMuted}""")
        updateCallForegroundService()
    }

    // --- Foreground Service ---

    private fun startCallForegroundService(from: String, callSid: String) {
        val ctx = appContext ?: return
        val serviceIntent = Intent(ctx, CallNotificationService::class.java).apply {
            action = CallNotificationService.ACTION_START
            putExtra("from", from)
            putExtra("call_sid", callSid)
        }
        // Android requires a service started this way to call startForeground within a short time,
        // or the system stops the app.
        ctx.startForegroundService(serviceIntent)
    }

    private fun stopCallForegroundService() {
        val ctx = appContext ?: return
        val serviceIntent = Intent(ctx, CallNotificationService::class.java).apply {
            action = CallNotificationService.ACTION_STOP
        }
        // The stop request goes through the service's own intent handling with ACTION_STOP.
        ctx.startService(serviceIntent)
    }

    // --- Proximity Sensor Wake Lock ---

    private fun acquireProximityLock() {
        // The early return keeps a second onConnected from acquiring the lock twice.
        if (proximityWakeLock?.isHeld == true) return
        val ctx = appContext ?: return
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            @Suppress("DEPRECATION")
            proximityWakeLock = pm.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "com.vallania.admin:proximity"
            )
            // Acquired without a timeout, so it is held until releaseProximityLock runs on
            // disconnect.
            proximityWakeLock?.acquire()
            Log.d(TAG, "Proximity wake lock acquired — screen will turn off near ear")
        } else {
            Log.w(TAG, "Proximity wake lock not supported on this device")
        }
    }

    private fun releaseProximityLock() {
        proximityWakeLock?.let { wl ->
            if (wl.isHeld) {
                // With this flag, the screen stays off until nothing is near the sensor, so it
                // does not light up against the ear.
                wl.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                Log.d(TAG, "Proximity wake lock released")
            }
        }
        // Cleared even when the lock was not held, so the next call builds a new one.
        proximityWakeLock = null
    }

    // --- Watch Communication ---

    private var watchListener: MessageClient.OnMessageReceivedListener? = null
    /**
     * A new main-looper Handler is made for each invite. Removing all its callbacks cancels its
     * single timeout runnable.
     */
    private var callInviteTimeoutHandler: Handler? = null

    private fun listenForWatchCommands(context: Context) {
        // Only the "/call-action" path is handled, and the payload must be exactly "ANSWER" or
        // "REJECT"; anything else is ignored. The bytes are decoded with the default charset.
        watchListener = MessageClient.OnMessageReceivedListener { messageEvent ->
            if (messageEvent.path == "/call-action") {
                val data = String(messageEvent.data)
                when (data) {
                    "ANSWER" -> {
                        Log.d(TAG, "Watch: Answer")
                        answerCall()
                    }
                    "REJECT" -> {
                        Log.d(TAG, "Watch: Reject")
                        rejectCall()
                    }
                }
            }
        }
        Wearable.getMessageClient(context).addListener(watchListener!!)
    }

    private fun sendCallStateToWatch(event: String, from: String = "", callSid: String = "") {
        val ctx = appContext ?: return
        // The payload is JSON such as {"event":"ringing","from":"...","callSid":"..."}, with empty
        // strings for any field not given.
        val data = JSONObject(mapOf("event" to event, "from" to from, "callSid" to callSid)).toString().toByteArray()

        // Connected nodes are queried on every send, and each one gets its own message. With no
        // watch connected, nothing is sent.
        Wearable.getNodeClient(ctx).connectedNodes.addOnSuccessListener { nodes ->
            for (node in nodes) {
                Wearable.getMessageClient(ctx)
                    .sendMessage(node.id, "/call-state", data)
                    .addOnSuccessListener { Log.d(TAG, "Sent $event to watch ${node.displayName}") }
                    .addOnFailureListener { Log.w(TAG, "Failed to send $event to watch") }
            }
        }.addOnFailureListener {
            Log.w(TAG, "Watch not available")
        }
    }

    private fun updateCallForegroundService() {
        val ctx = appContext ?: return
        // Nothing is sent unless a call is active, so toggling mute before connecting leaves the
        // service alone.
        val call = activeCall ?: return
        val serviceIntent = Intent(ctx, CallNotificationService::class.java).apply {
            action = CallNotificationService.ACTION_UPDATE
            putExtra("from", callerDisplayName ?: call.from ?: "Unknown")
            putExtra("call_sid", call.sid ?: "")
            putExtra("muted", isMuted)
        }
        ctx.startService(serviceIntent)
    }

    private fun notifyActivity(event: String, data: String) {
        // Broadcast to the app UI
        val ctx = appContext ?: return
        try {
            // setPackage limits delivery to receivers in this app. The data extra is always a JSON
            // string, "{}" when there is nothing to send.
            val intent = Intent("com.vallania.admin.CALL_EVENT").apply {
                putExtra("event", event)
                putExtra("data", data)
                setPackage(ctx.packageName)
            }
            ctx.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error notifying activity", e)
        }
    }
}
