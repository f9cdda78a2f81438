/*
 * Robolectric Compose tests of the debug screen, with ApiClient pointed at a MockWebServer through
 * the lumina.api.base_url system property. The property is set before each test and cleared after
 * it. Each test first creates the state the screen reports, such as a failed request, a crash on
 * another thread or a lead list on the server. Only then does it render DebugScreen inside the
 * global Koin context. Rows are reached by scrolling the screen's single scrollable container, so
 * most asserts follow a scrollTo call.
 */
package com.vallania.admin

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A fixed window size means the same rows start off-screen on every run, so the scrolling steps
 * below stay valid.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DebugScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is a getter, not an initializer, because compose.activity only exists once the rule has
     * launched the activity, which happens after the class is constructed.
     */
    private val context get() = compose.activity.applicationContext
    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        // server.url("/") ends in a slash, so it is trimmed to leave a base that paths such as
        // /api/boom are given after.
        System.setProperty("lumina.api.base_url", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stop() {
        System.clearProperty("lumina.api.base_url")
        server.shutdown()
    }

    /**
     * setContent may be called once per test, so a composable that must appear next to the screen,
     * such as the crash dialog, is passed in as extra and shares the same composition.
     */
    private fun show(extra: @Composable () -> Unit = {}) = compose.setContent {
        KoinContext(GlobalContext.get()) { DebugScreen(onBack = {}); extra() }
    }

    /**
     * onNode fails unless exactly one node matches, so this relies on the screen having a single
     * scrollable container; the substring match lets a row be found by part of its text.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    /**
     * This run is Kotlin's scope function, not Thread.run, so the lambda throws on a new thread
     * and reaches the uncaught-exception handler; join waits until that has finished before the
     * test goes on.
     */
    private fun crashOnAThread(message: String) = Thread { throw IllegalStateException(message) }.run { start(); join() }

    @Test
    fun failedRequestShowsErrWithItsMessageAndClearLogEmptiesTheList() {
        // The request log is cleared first, so the list holds only this test's request.
        ApiClient.clearRequestLog()
        // The server drops the connection before sending any reply, so the call throws and the log
        // records status 0, as the copied text below checks.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        // The exception is kept so its message can be matched in the copied log; the !! fails the
        // test if the call did not throw.
        val error = runCatching { runBlocking { ApiClient.get("/api/boom") } }.exceptionOrNull()!!
        show()

        scrollTo("GET /api/boom")
        compose.onNodeWithText("ERR").assertExists()
        scrollTo("Copy Log")
        compose.onNodeWithText("Copy Log").performClick()
        val copied = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.contains("GET /api/boom -> 0") && copied.contains(error.message!!))

        // Once the log is cleared, its empty-state text appears and no ERR badge is left.
        compose.onNodeWithText("Clear Log").performClick()
        scrollTo("No API requests logged")
        compose.onNodeWithText("ERR").assertDoesNotExist()
    }

    @Test
    fun crashOnAThreadIsLoggedAndOfferedAndMarkReadOrClearEmptyTheList() {
        crashOnAThread("boom on a worker")
        show { CrashReporterDialog() }

        compose.onNodeWithText("boom on a worker", substring = true).assertExists()
        compose.onNodeWithText("Dismiss").performClick()
        scrollTo("1 unread crash(es)")
        compose.onNodeWithText("FATAL: IllegalStateException: boom on a worker").assertExists()
        compose.onNodeWithText("Mark Read").performClick()
        compose.onNodeWithText("0 unread crash(es)").assertExists()

        // This second crash is logged while the screen is showing; the count still reads 0 after
        // Clear and the logger has no unread entries, so Clear also removes logs that were never
        // marked read.
        crashOnAThread("second boom")
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("0 unread crash(es)").assertExists()
        assertTrue(LuminaCrashLogger.getUnreadLogs(context).isEmpty())
    }

    @Test
    fun devModeSwitchIsReadBackWhenThePanelIsShownAgain() {
        // Because shown is Compose state, setting it to false removes DebugScreen from the
        // composition and setting it back builds a new one. Anything held in remember is lost, so
        // "Dev Mode ON" on the second showing must be read back from storage.
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) KoinContext(GlobalContext.get()) { DebugScreen(onBack = { shown = false }) } }
        scrollTo("Enable Dev Mode")
        compose.onNodeWithText("Enable Dev Mode").performClick()
        compose.onNodeWithText("Dev Mode ON").assertExists()
        shown = false
        compose.waitForIdle()
        compose.onNodeWithText("Debug Panel").assertDoesNotExist()
        shown = true
        scrollTo("Dev Mode ON")
        compose.onNodeWithText("Dev Mode ON").assertExists()
    }

    @Test
    fun devToolsOpenBehindTheGateAndComputeFromTheirInput() {
        // Leads 1 and 2 have the same digits written in different formats, lead 3 has no phone and
        // lead 2 has no name. This gives the counts expected after the scan: 1 duplicate, 1
        // without a phone and 1 without a name.
        server.enqueue(
            MockResponse().setBody(
                """{"total":3,"leads":[{"id":1,"contact_name":"Ann","phone":"(555) 100-0001"},
                {"id":2,"contact_name":"","phone":"555-100-0001"},{"id":3,"contact_name":"Cy","phone":""}]}""",
            ),
        )
        show()
        scrollTo("Show dev tools")
        compose.onNodeWithText("Show dev tools").performClick()

        // A field is found by its label text, scrolled into view, and then typed into; result
        // matches a node's whole text exactly.
        fun type(label: String, text: String) =
            compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextInput(text)
        fun result(text: String) = compose.onNode(hasText(text)).performScrollTo().assertExists()

        type("Units to build", "4")
        type("Components per unit", "Screw: 6\nPanel: 2")
        // 4 units times 6 screws gives 24, and 4 times 2 panels gives 8.
        result("Screw: 24\nPanel: 8")
        type("Order sizes", "5, 3, 8, 1")
        type("Assignees", "Ann, Bob")
        // Ann gets orders 3 and 4, sizes 8+1=9; Bob gets orders 1 and 2, sizes 5+3=8.
        result("Ann: #3, #4 (load 9)\nBob: #1, #2 (load 8)")
        type("Starting balance", "1000")
        type("Monthly income", "500")
        type("Monthly expenses", "800")
        type("Months to simulate", "6")
        // 1000 + 6 × (500 − 800) = −800. The month-end balances are 700, 400, 100 and then −200,
        // so month 4 is the first negative one.
        result("Balance after 6 months: -800\nGoes negative in month 4")
        type("On-time payments", "100")
        type("Credit utilization", "30")
        type("Years of credit history", "10")
        result("Score 745 · Very good")
        type("Subscriptions", "Phone: 40\nCRM: 99.5")
        // 40 + 99.5 = 139.50 per month, and 139.50 × 12 = 1674 per year.
        result("2 subscriptions · 139.50/month · 1674/year\nCostliest: CRM")
        compose.onNodeWithText("Scan leads").performScrollTo().performClick()
        // The scan fetches from the server off the test thread, so the test waits up to 5 s for
        // the "Scanned" text to appear.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Scanned", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        result("Scanned 3 leads\n1 duplicate phone number(s)\n1 without a phone\n1 without a contact name")
        // Any query string is cut off, so only the path is checked.
        assertEquals("/api/crm/leads", server.takeRequest().path!!.substringBefore('?'))
        type("Current stock", "10")
        type("Recent daily sales", "4, 6, 5")
        type("Lead time", "7")
        // (4+6+5)/3 = 5 per day, so 10 in stock lasts 2 days. Over the 7-day lead time 35 units
        // are needed, and 35 − 10 = 25 to order.
        result("Forecast 5/day · stock covers 2 days\nOrder 25 units")
        type("Candidates", "Ann: 8, 5, 6\nBob: 6, 8, 2")
        result("Delegate to Bob\nBob: 12\nAnn: 7")
    }
}
