/*
 * Follows an incoming call from CallManager through its full-screen notification into
 * IncomingCallActivity, using mocked Twilio invites. The test then cancels the call through
 * CallManager with the same call SID and checks that the screen closes and the vibration stops.
 */
package com.vallania.admin

import android.app.NotificationManager
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun incomingCallNotificationOpensTheScreenWithTheCallerUntilTheCallerCancels() {
        val context = ApplicationProvider.getApplicationContext<LuminaApp>()
        // The reset clears any phone account left by another test, so the invite goes through
        // CallManager's own notification, which this test inspects.
        resetCallManager()
        val invite = mock(CallInvite::class.java)
        `when`(invite.from).thenReturn("Jane Doe")
        `when`(invite.callSid).thenReturn("CA123")

        CallManager.handleIncomingCall(context, invite)

        // 1001 is the notification id under which CallManager posts the incoming-call
        // notification.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(1001)
        // savedIntent is the intent inside the full-screen PendingIntent, so launching it opens
        // the screen as the notification would.
        val intent = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, intent.component?.className)
        assertEquals("CA123", intent.getStringExtra("call_sid"))

        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        ActivityScenario.launch<IncomingCallActivity>(intent).use { screen ->
            compose.onNodeWithText("Jane Doe").assertExists()
            compose.onNodeWithText("Answer").assertExists()
            // Vibration starts some time after launch, so the main looper is run for up to 5 s
            // until the shadow vibrator reports that it is on.
            val deadline = System.currentTimeMillis() + 5_000
            while (!vibrator.isVibrating && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertTrue(vibrator.isVibrating)

            val cancelled = mock(CancelledCallInvite::class.java)
            `when`(cancelled.callSid).thenReturn("CA123")
            // The cancel carries the invite's SID CA123. Idling the main looper runs the work
            // CallManager posts, and only after that can the activity be seen finishing with the
            // vibration stopped.
            CallManager.handleCancelledCall(context, cancelled)
            shadowOf(Looper.getMainLooper()).idle()
            screen.onActivity { assertTrue(it.isFinishing) }
            assertFalse(vibrator.isVibrating)
        }
    }
}
