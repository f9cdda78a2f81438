/*
 * Compose UI tests of AuthScreen on a phone-sized Robolectric screen, with the API base URL
 * pointed at a MockWebServer. They cover sending a magic link and returning to the form, the
 * disabled send button for blank input, showing the server's refusal message, and the Google
 * button launching the OAuth discovery page. Network results arrive asynchronously, so assertions
 * wait for text to appear instead of checking at once.
 */
package com.vallania.admin

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.vallania.admin.auth.AuthScreen
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AuthScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        System.setProperty("lumina.api.base_url", server.url("/").toString().trimEnd('/'))
        compose.setContent { AuthScreen(onAuthenticated = {}) }
    }

    @After
    fun stop() {
        System.clearProperty("lumina.api.base_url")
        server.shutdown()
    }

    /**
     * An empty email skips typing. The send button is matched as the clickable node with that
     * label.
     */
    private fun sendLinkTo(email: String) {
        if (email.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(email)
        compose.onNode(hasText("Send magic link") and hasClickAction()).performClick()
    }

    /**
     * Polls the semantics tree for up to 5 s, matching on substrings, until a node containing the
     * text appears.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aValidEmailGetsTheLinkAndTheSentCard() {
        server.enqueue(MockResponse().setBody("{}"))
        sendLinkTo("ann@example.com")
        waitForText("Check your email")
        compose.onNodeWithText("ann@example.com").assertExists()
        // The request is read only after the sent card shows, so the screen has already posted the
        // email as JSON to the magic-link path.
        val request = server.takeRequest()
        assertEquals("/api/auth/mobile/magic-link", request.path)
        assertEquals("ann@example.com", JSONObject(request.body.readUtf8()).getString("email"))

        compose.onNodeWithText("Use a different email").performClick()
        waitForText("Send magic link")
    }

    @Test
    fun aBlankEmailSendsNothing() {
        // the send button stays disabled until an address is typed, so blank input never reaches it
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // Clicking a disabled node does nothing. A request count of 0 confirms that no request was
        // made.
        compose.onNode(hasText("Send magic link") and hasClickAction()).assertIsNotEnabled().performClick()
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aRefusedEmailShowsTheServersError() {
        // A 403 with an error field must show the server's message text exactly as sent.
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"That email is not on a Lumina team."}"""))
        sendLinkTo("eve@example.com")
        waitForText("That email is not on a Lumina team.")
    }

    @Test
    fun googleOpensTheOAuthDiscoveryPage() {
        compose.onNode(hasText("Continue with Google") and hasClickAction()).performClick()
        // No server is involved. The check reads the URI of the next activity intent Robolectric
        // recorded after the click.
        val opened = shadowOf(compose.activity).nextStartedActivity
        val url = opened.data.toString()
        assertTrue(url, url.startsWith("https://api.stytch.com/v1/b2b/public/oauth/google/discovery/start?public_token="))
        assertTrue(url, "discovery_redirect_url=https%3A%2F%2Fapp.example%2Fm%2Fauthenticate" in url)
    }
}
