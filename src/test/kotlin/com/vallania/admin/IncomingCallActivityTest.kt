package com.vallania.admin

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.twilio.voice.CallInvite
import org.junit.Assert.assertEquals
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
    fun incomingCallNotificationOpensTheScreenWithTheCaller() {
        val context = ApplicationProvider.getApplicationContext<LuminaApp>()
        resetCallManager()
        val invite = mock(CallInvite::class.java)
        `when`(invite.from).thenReturn("Jane Doe")
        `when`(invite.callSid).thenReturn("CA123")

        CallManager.handleIncomingCall(context, invite)

        val notification = shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(1001)
        val intent = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, intent.component?.className)
        assertEquals("CA123", intent.getStringExtra("call_sid"))

        ActivityScenario.launch<IncomingCallActivity>(intent).use {
            compose.onNodeWithText("Jane Doe").assertExists()
            compose.onNodeWithText("Answer").assertExists()
        }
    }
}
