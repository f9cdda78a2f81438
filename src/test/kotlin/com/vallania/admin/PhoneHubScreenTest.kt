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
import com.vallania.admin.feature.phone.impl.PhoneFeatureRoot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone screen, so the whole dialer fits
class PhoneHubScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val api = PhoneApiServer()
    private val called = mutableListOf<String>()

    @Before
    fun start() {
        api.start()
        // hosted as an app screen is: inside the started Koin graph
        compose.setContent { KoinContext(GlobalContext.get()) { PhoneFeatureRoot(onCall = { called += it }) } }
    }

    @After
    fun stop() = api.stop()

    private fun tab(name: String) = compose.onNode(hasText(name) and hasClickAction()).performClick()

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun dialerDigitsAndCallButtonReachOnCall() {
        for (digit in "5550001") compose.onNode(hasText(digit.toString()) and hasClickAction()).performClick()
        compose.onNode(hasContentDescription("Call 5550001")).performClick()
        assertEquals(listOf("5550001"), called)
    }

    @Test
    fun callLogListsCallsAndFiltersMissedOnes() {
        tab("Calls")
        waitForText("+1 (555) 000-2222")
        compose.onNode(hasText("Missed") and hasClickAction()).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("+1 (555) 000-2222")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("+1 (555) 000-1111").assertExists()
    }

    @Test
    fun voicemailOpensItsDetail() {
        tab("Voicemail")
        waitForText("+1 (555) 000-1111")
        compose.onNodeWithText("+1 (555) 000-1111").performClick()
        waitForText("New — not yet played")
        compose.onNodeWithText("RECEIVED").assertExists()
    }

    @Test
    fun smsThreadOpensAndASentMessageAppears() {
        tab("SMS")
        waitForText("Later")
        compose.onNodeWithText("Later").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("On my way")
        compose.onNode(hasText("Send") and hasClickAction()).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("On my way")).fetchSemanticsNodes().size >= 1 &&
            compose.onAllNodes(hasSetTextAction() and hasText("On my way")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Later").assertExists()
    }

    @Test
    fun transcriptOpens() {
        tab("AI")
        waitForText("+1 (555) 000-2222")
        compose.onNodeWithText("+1 (555) 000-2222").performClick()
        waitForText("You: Hello")
        compose.onNodeWithText("• Send quote").assertExists()
    }
}
