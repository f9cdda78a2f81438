/*
 * Robolectric tests of the incoming and active call flow through CallManager, CallSessionStore,
 * Telecom, notifications and LuminaMessagingService. Twilio Voice objects are Mockito mocks, and a
 * MockWebServer answers caller lookups in place of the CRM. Outcomes are read from three places:
 * broadcasts with the CALL_EVENT action, the incoming notification with id 1001, and the services
 * the app starts. Ring timers are tested by advancing the main looper's clock instead of waiting
 * in real time. CallManager is initialized with a Voice access token before each test and reset
 * after.
 */
package com.vallania.admin

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.twilio.voice.Call
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.Voice
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone screen, so the answer button is on it
class CallFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<LuminaApp>()
    private val crm = MockWebServer()

    @Before
    fun start() {
        crm.start()
        // Set before initialize, so caller lookups in every test go to the mock server.
        System.setProperty("lumina.crm.base_url", crm.url("/").toString().trimEnd('/'))
        CallManager.initialize(app, "twilio-access-token", "ann")
    }

    @After
    fun stop() {
        System.clearProperty("lumina.crm.base_url")
        crm.shutdown()
        resetCallManager()
    }

    /**
     * Only from and callSid are stubbed. All other invite methods return Mockito defaults, and
     * accept and reject are recorded for verify.
     */
    private fun invite(from: String = "+15551234567"): CallInvite = mock(CallInvite::class.java).also {
        `when`(it.from).thenReturn(from)
        `when`(it.callSid).thenReturn("CA42")
    }

    /**
     * Robolectric records every broadcast. callEvents returns the event extra of each CALL_EVENT
     * broadcast, in the order they were sent.
     */
    private fun callEventIntents() = shadowOf(app).broadcastIntents.filter { it.action == "com.vallania.admin.CALL_EVENT" }

    private fun callEvents() = callEventIntents().map { it.getStringExtra("event") }

    private fun crmAnswers(name: String, company: String) = crm.enqueue(
        MockResponse().setBody(JSONObject().put("contact", JSONObject().put("name", name))
            .put("company", JSONObject().put("name", company)).toString())
    )

    /**
     * Waits for the lookup request, then polls for up to 5 s until callerResolution is set. It
     * does not fail on timeout, so a missing lookup shows up in later assertions.
     */
    private fun awaitLookup() {
        crm.takeRequest(5, TimeUnit.SECONDS)
        val deadline = System.currentTimeMillis() + 5_000
        while (CallSessionStore.state.value.callerResolution == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    /**
     * Returns null when no notification with id 1001 is posted.
     */
    private fun incomingNotification() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)

    @Test
    fun pushedInviteRingsThroughTelecomAndIsAnsweredThere() {
        crm.enqueue(MockResponse().setBody("""{"contact":{"name":"Jane Doe"},"company":{"name":"Acme"}}"""))
        val service = Robolectric.buildService(LuminaMessagingService::class.java).create().get()
        val invite = invite()
        // Voice hands the app the invite of a Twilio push
        service.callInviteListener(service).onCallInvite(invite)

        // The caller number is URL-encoded in the lookup query, so + becomes %2B.
        assertEquals("/api/crm/caller-lookup?phone=%2B15551234567", crm.takeRequest(5, TimeUnit.SECONDS)!!.path)
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        val ringing = telecom.onlyIncomingCall
        assertEquals("CA42", ringing.extras.getString("call_sid"))
        // Allowing the ringing Telecom call creates the connection. Its onAnswer must accept the
        // invite.
        val connection = telecom.allowIncomingCall(ringing)!!
        connection.onAnswer()
        verify(invite).accept(any(), any())
    }

    @Test
    fun rejectFromThePageDisconnectsTheTelecomConnection() {
        CallManager.handleIncomingCall(app, invite())
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        val connection = telecom.allowIncomingCall(telecom.onlyIncomingCall)!!
        // Idling the main looper runs the posted work, so the connection state is settled before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Connection.STATE_RINGING, connection.state)

        CallManager.rejectCall() // what LuminaBridge.rejectCall runs
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        assertEquals(DisconnectCause.REJECTED, connection.disconnectCause.code)
    }

    @Test
    fun withoutTelecomTheNotificationRingsTheIncomingCallScreenWithTheCrmName() {
        resetCallManager(keepContext = true)
        crmAnswers("Rosa Quintero", "Quintero Tiles")
        val invite = invite()
        CallManager.handleIncomingCall(app, invite)

        // The notification's full-screen intent is the one that would launch IncomingCallActivity,
        // and it is started directly here.
        val screen = shadowOf(incomingNotification().fullScreenIntent).savedIntent
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        ActivityScenario.launch<IncomingCallActivity>(screen).use {
            // the settings' alert (vibrate on ring) starts once they are read
            val deadline = System.currentTimeMillis() + 5_000
            // Vibration starts only once settings have been read, so the looper is pumped for up
            // to 5 s until it does.
            while (!vibrator.isVibrating && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertTrue(vibrator.isVibrating)
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Rosa Quintero")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Quintero Tiles").assertExists()
            compose.onNodeWithText("KNOWN CALLER").assertExists()
            // Answering must both stop the vibration and accept the invite, as the checks after
            // the scenario closes confirm.
            compose.onNodeWithText("Answer").performClick()
        }
        assertFalse(vibrator.isVibrating)
        verify(invite).accept(any(), any())
    }

    @Test
    fun answeredCallConnectsThenDisconnects() {
        resetCallManager(keepContext = true)
        crmAnswers("Dana \"DJ\" Ortiz", "Ortiz Roofing")
        val invite = invite()
        val call = mock(Call::class.java)
        `when`(call.sid).thenReturn("CA42")
        `when`(call.from).thenReturn("+15551234567")
        var listener: Call.Listener? = null
        // accept is stubbed to capture the Call.Listener passed as its second argument and return
        // the mock call, so the test can fire connect and disconnect itself.
        `when`(invite.accept(any(), any())).thenAnswer {
            listener = it.getArgument(1)
            call
        }
        CallManager.handleIncomingCall(app, invite)
        awaitLookup()
        assertEquals(CallWorkspaceStage.Incoming, CallSessionStore.state.value.stage)
        CallManager.answerCall()
        assertNull(incomingNotification())

        listener!!.onConnected(call)
        // The from shown for the call is the contact name followed by the company in parentheses.
        // The quotes inside the name must survive the JSON in the broadcast.
        val name = "Dana \"DJ\" Ortiz (Ortiz Roofing)"
        assertEquals(name, JSONObject(callEventIntents().single().getStringExtra("data")!!).getString("from"))
        assertEquals(CallWorkspaceStage.Active, CallSessionStore.state.value.stage)
        // nextStartedService takes started services in order, so the calls below see START, then
        // UPDATE after mute, then STOP.
        assertEquals(CallNotificationService.ACTION_START, shadowOf(app).nextStartedService.action)
        CallManager.toggleMute()
        verify(call).mute(true)
        assertTrue(CallSessionStore.state.value.isMuted)
        val update = shadowOf(app).nextStartedService
        assertEquals(CallNotificationService.ACTION_UPDATE, update.action)
        assertEquals(name, update.getStringExtra("from"))
        listener!!.onDisconnected(call, null)

        // Over the whole call exactly three events are broadcast, in this order, and every piece
        // of call state returns to idle.
        assertEquals(listOf("connected", "mute", "disconnected"), callEvents())
        assertEquals(CallNotificationService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertNull(CallManager.activeCall)
        assertFalse(CallManager.isMuted)
        assertEquals(CallWorkspaceStage.Idle, CallSessionStore.state.value.stage)
    }

    @Test
    fun unansweredInviteIsRejectedAfterThirtySeconds() {
        val invite = invite()
        CallManager.handleIncomingCall(app, invite)

        // After 29 s nothing has happened. One more second reaches the 30 s ring limit, when the
        // invite is rejected and a single "rejected" event is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertTrue(callEvents().isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        verify(invite).reject(any())
        assertEquals(listOf("rejected"), callEvents())
    }

    /** A second call 20 s after the first rings its own full 30 s. */
    private fun secondInviteRingsItsOwnThirtySeconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        val second = invite()
        CallManager.handleIncomingCall(app, second)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        verify(second, never()).reject(any())
    }

    @Test
    fun aSecondInviteWhileTheFirstRingsGetsItsOwnThirtySeconds() {
        CallManager.handleIncomingCall(app, invite())
        secondInviteRingsItsOwnThirtySeconds()
    }

    @Test
    fun cancelledInviteRemovesTheNotificationAndItsTimer() {
        resetCallManager(keepContext = true)
        CallManager.handleIncomingCall(app, invite())
        assertTrue(incomingNotification() != null)

        // The cancellation carries the same SID, CA42, as the ringing invite, which is how it is
        // matched.
        val cancelled = mock(CancelledCallInvite::class.java)
        `when`(cancelled.callSid).thenReturn("CA42")
        Robolectric.buildService(LuminaMessagingService::class.java).create().get()
            .let { it.callInviteListener(it).onCancelledCallInvite(cancelled, null) }

        assertNull(incomingNotification())
        assertNull(CallManager.activeCallInvite)
        assertEquals(listOf("cancelled"), callEvents())
        // Runs after the cancellation, so it also shows the cancelled invite's timer no longer
        // fires against the next invite.
        secondInviteRingsItsOwnThirtySeconds()
    }

    @Test
    fun fcmTokenArrivingAfterInitializeIsRegistered() {
        // The static mock of Voice lasts only inside use. A token arriving after initialize must
        // be registered with the stored access token on the FCM channel.
        mockStatic(Voice::class.java).use { voice ->
            Robolectric.buildService(LuminaMessagingService::class.java).create().get().onNewToken("fcm-late")
            voice.verify {
                Voice.register(eq("twilio-access-token"), eq(Voice.RegistrationChannel.FCM), eq("fcm-late"), any())
            }
        }
    }
}
