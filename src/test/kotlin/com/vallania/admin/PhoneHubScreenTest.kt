/*
 * Drives the phone hub UI end to end. Each test starts PhoneApiServer and hosts PhoneFeatureRoot
 * inside the global Koin context. It then clicks through tabs and waits for text that only appears
 * once the fixtures have loaded. Calls are captured in a list instead of being placed, and request
 * paths read from the server show which loads a click triggered.
 */
package com.vallania.admin

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.unit.dp
import com.vallania.admin.feature.phone.impl.PhoneFeatureRoot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone screen, so the whole dialer fits
class PhoneHubScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val api = PhoneApiServer()
    /**
     * Numbers passed to onCall, in order.
     */
    private val called = mutableListOf<String>()

    @Before
    fun start() {
        // Started before setContent, so anything the hub loads on first composition reaches the
        // fixtures.
        api.start()
        // hosted as an app screen is: inside the started Koin graph
        compose.setContent { KoinContext(GlobalContext.get()) { PhoneFeatureRoot(onCall = { called += it }) } }
    }

    @After
    fun stop() = api.stop()

    /**
     * Tabs are found as clickable nodes with exactly this text; zero or several matches make
     * onNode throw.
     */
    private fun tab(name: String) = compose.onNode(hasText(name) and hasClickAction()).performClick()

    /**
     * waitUntil throws after five seconds, so missing text fails the test rather than hanging it.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** The paths the API was asked for since the last call, once it has been quiet for 300 ms. */
    private fun requestedPaths() = generateSequence { api.server.takeRequest(300, TimeUnit.MILLISECONDS) }
        .map { it.path!!.substringBefore('?') }.toList()

    @Test
    fun dialerDigitsAndCallButtonReachOnCall() {
        // Each key is the clickable node whose text is that digit; the call button's description
        // then holds the whole typed number.
        for (digit in "5550001") compose.onNode(hasText(digit.toString()) and hasClickAction()).performClick()
        compose.onNode(hasContentDescription("Call 5550001")).performClick()
        assertEquals(listOf("5550001"), called)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun onAWideScreenTheHubIsACentredColumn() {
        // the frame is 980dp wide at most, so (1280 - 980) / 2 is left on each side
        val left = compose.onNode(hasText("Dialer") and hasClickAction()).getBoundsInRoot().left
        assertTrue("$left", left >= 150.dp)
    }

    @Test
    fun callLogListsCallsAndFiltersMissedOnes() {
        tab("Calls")
        waitForText("+1 (555) 000-2222")
        compose.onNode(hasText("Missed") and hasClickAction()).performClick()
        // Filtering to missed calls hides the completed CA2 call while the no-answer CA1 call
        // stays; numbers appear formatted, e.g. +15550002222 as "+1 (555) 000-2222".
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("+1 (555) 000-2222")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("+1 (555) 000-1111").assertExists()
    }

    @Test
    fun retryRefreshesOnlyTheTabItIsAimedAt() {
        tab("SMS")
        waitForText("Later")
        // The thread is opened after the SMS path starts failing, so its load fails and a Retry
        // button appears.
        api.failing += "/api/twilio/sms"
        compose.onNodeWithText("Later").performClick()
        waitForText("Retry")
        compose.waitForIdle()
        // Drains the requests made so far, so the list read after the click holds only what Retry
        // triggered.
        requestedPaths()
        compose.onNode(hasText("Retry") and hasClickAction()).performClick()
        compose.waitForIdle()
        val paths = requestedPaths()
        assertTrue("/api/twilio/sms" in paths)
        assertFalse("/api/twilio/calls" in paths)
    }

    @Test
    fun voicemailDetailOpensAndBackOrDeleteReturnsToTheList() {
        tab("Voicemail")
        waitForText("+1 (555) 000-1111")
        compose.onNodeWithText("+1 (555) 000-1111").performClick()
        // This label and the "RECEIVED" heading appear only in the detail view, so they show
        // whether it is open.
        waitForText("New — not yet played")
        compose.onNodeWithText("RECEIVED").assertExists()

        compose.onNode(hasContentDescription("Back") and hasClickAction()).performClick()
        gone("RECEIVED")
        compose.onNodeWithText("+1 (555) 000-1111").performClick()
        waitForText("RECEIVED")
        // The server answers any unlisted path with an empty object and status 200, so the delete
        // succeeds.
        compose.onNode(hasContentDescription("Delete") and hasClickAction()).performClick()
        gone("RECEIVED")
        waitForText("+1 (555) 000-1111") // the list reloads after the delete
        compose.onNodeWithText("Select a voicemail to play").assertDoesNotExist()
    }

    @Test
    fun smsThreadOpensAndASentMessageAppears() {
        tab("SMS")
        waitForText("Later")
        compose.onNodeWithText("Later").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("On my way")
        compose.onNode(hasText("Send") and hasClickAction()).performClick()
        // Waits for the sent text to appear and for the input field to no longer hold it, meaning
        // the field was cleared after sending.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("On my way")).fetchSemanticsNodes().size >= 1 &&
            compose.onAllNodes(hasSetTextAction() and hasText("On my way")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Later").assertExists()

        // a failed send is shown until it is dismissed
        api.failing += "/api/twilio/sms"
        compose.onNode(hasSetTextAction()).performTextInput("Again")
        compose.onNode(hasText("Send") and hasClickAction()).performClick()
        // The error is shown as its raw message key, and tapping it dismisses it.
        waitForText("err.send.sms")
        compose.onNodeWithText("err.send.sms").performClick()
        gone("err.send.sms")
    }

    @Test
    fun transcriptOpensAndRetryLoadsAFailedDetail() {
        // Only the detail path fails, so the AI tab's list still loads and the failure shows when
        // a transcript is opened.
        api.failing += "/api/transcribe/detail"
        tab("AI")
        waitForText("+1 (555) 000-2222")
        compose.onNodeWithText("+1 (555) 000-2222").performClick()
        waitForText("Retry")
        api.failing.clear()
        compose.onNode(hasText("Retry") and hasClickAction()).performClick()
        // The agent's turn is prefixed "You: " and action items are shown as bullet lines.
        waitForText("You: Hello")
        compose.onNodeWithText("• Send quote").assertExists()
    }
}
