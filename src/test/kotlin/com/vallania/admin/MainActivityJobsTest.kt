/*
 * Robolectric tests of MainActivity's work around its WebView. They cover share, deep-link and
 * shortcut intents that become quick-dial events, navigation targets, call-event broadcasts with
 * their vibration patterns, and the injected native bridge. They also cover external links, the
 * offline banner, back handling, the picture-in-picture call overlay and the microphone
 * permission. The RecordingWebView shadow keeps every script evaluated on the page, which most
 * asserts read after advancing the main looper's clock. Tests that put a mock in
 * CallManager.activeCall rely on resetCall to clear it and the mute flag afterwards.
 */
package com.vallania.admin

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.twilio.voice.Call
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * With this shadow installed, each WebView in these tests records the scripts it is asked to run,
 * and Shadow.extract returns that record.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityJobsTest {

    @After
    fun resetCall() {
        CallManager.activeCall = null
        CallManager.isMuted = false
    }

    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * The clock is advanced by seconds so that delayed page work has run, and then every script
     * recorded on this activity's WebView is returned. With 0, only work already due runs.
     */
    private fun scriptsAfter(activity: MainActivity, seconds: Long = 3): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return Shadow.extract<RecordingWebView>(activity.findViewById<WebView>(R.id.webview)).scripts
    }

    /**
     * Keeps only the native-call events whose payload has the "quick-dial" type.
     */
    private fun quickDials(scripts: List<String>) =
        scripts.filter { "lumina:native-call" in it && "\"quick-dial\"" in it }

    private fun lastPattern(activity: MainActivity) =
        shadowOf(activity.getSystemService(Vibrator::class.java)).pattern

    @Test
    fun shareSheetTextWithANumberQuickDialsIt() {
        // Both a tel: URI and free text with a formatted number must yield exactly one quick dial
        // to +15551234567.
        for (text in listOf("tel:+15551234567", "Call John +1 (555) 123-4567")) {
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            val dials = quickDials(scriptsAfter(launch(share)))
            assertEquals(1, dials.size)
            // The payload is a JSON string inside the script, so its quotes appear
            // backslash-escaped.
            assertTrue(dials[0], "\\\"phone\\\":\\\"+15551234567\\\"" in dials[0])
        }
        // Text without a phone number produces no quick-dial event.
        val noNumber = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you at 5")
        assertTrue(quickDials(scriptsAfter(launch(noNumber))).isEmpty())
    }

    @Test
    fun deepLinkAndShortcutQuickDial() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lumina://dial/+15550001111"))
        assertTrue("+15550001111" in quickDials(scriptsAfter(launch(link))).single())

        // The shortcut action passes the number and the caller name as extras, and both end up in
        // the event payload.
        val shortcut = Intent("com.vallania.admin.QUICK_DIAL").putExtra("phone", "+15552223333").putExtra("name", "Ann")
        val dial = quickDials(scriptsAfter(launch(shortcut))).single()
        assertTrue(dial, "+15552223333" in dial && "\\\"name\\\":\\\"Ann\\\"" in dial)
    }

    @Test
    fun navigationTargetsReachThePage() {
        val widget = NavigationContract.putTarget(Intent(), NavigationTarget(NavigationContract.ROUTE_DASHBOARD))
        // Routes reach the page through history.pushState with their slashes escaped as \/.
        assertTrue(scriptsAfter(launch(widget)).any { "pushState({}, '', \"\\/dashboard\")" in it })

        val route = Intent().putExtra("navigate_to", "/leads/42")
        assertTrue(scriptsAfter(launch(route)).any { "pushState({}, '', \"\\/leads\\/42\")" in it })

        // A target delivered to an activity that is already running, through newIntent, also
        // navigates the page.
        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        running.newIntent(NavigationContract.putTarget(Intent(), NavigationTarget(NavigationContract.ROUTE_PULSE)))
        assertTrue(scriptsAfter(running.get()).any { "pushState({}, '', \"\\/pulse\")" in it })
    }

    @Test
    fun callEventBroadcastReachesThePageWithItsHaptic() {
        val activity = launch()
        // Each call event has its own vibration pattern, in milliseconds of alternating delay and
        // vibration.
        val patterns = mapOf(
            "connected" to longArrayOf(0, 30, 50, 30),
            "failed" to longArrayOf(0, 50, 30, 50, 30, 50)
        )
        for ((event, pattern) in patterns) {
            activity.sendBroadcast(
                Intent("com.vallania.admin.CALL_EVENT").setPackage(activity.packageName)
                    .putExtra("event", event).putExtra("data", "{\"callSid\":\"CA1\"}")
            )
            // The broadcast is handled on the main looper, so idling for zero time is enough, and
            // the newest script is the event's.
            val script = scriptsAfter(activity, 0).last()
            assertTrue(script, "new CustomEvent('lumina:native-call'" in script && "event: \"$event\"" in script)
            assertArrayEquals(pattern, lastPattern(activity))
        }
    }

    @Test
    fun nativeBridgeIsInjectedAndReachesCallManager() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // onPageFinished is called by hand because no page really loads under Robolectric; it
        // injects window.LuminaNative.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://admin.dashboard-app.example/")
        assertTrue(scriptsAfter(activity, 0).any { "window.LuminaNative = {" in it })

        val call = mock(Call::class.java)
        CallManager.activeCall = call
        val bridge = shadowOf(webView).getJavascriptInterface("LuminaBridge") as NativeBridge
        // The mute flag starts false, so the toggle asks the call to mute(true). Idling the main
        // looper lets anything the bridge posted run before the mock is checked.
        bridge.toggleMute()
        bridge.hangUp()
        bridge.hapticFeedback("error")
        shadowOf(Looper.getMainLooper()).idle()
        verify(call).mute(true)
        verify(call).disconnect()
        assertArrayEquals(longArrayOf(0, 50, 30, 50, 30, 50), lastPattern(activity))
    }

    @Test
    fun externalLinkThatNoAppOpensLeavesThePage() {
        val activity = launch()
        // With checkActivities on, starting an activity that no app can handle throws. The mailto
        // link must still be reported as handled, and the activity must stay open.
        shadowOf(activity.application).checkActivities(true)
        val webView = activity.findViewById<WebView>(R.id.webview)
        val link = mock(WebResourceRequest::class.java)
        `when`(link.url).thenReturn(Uri.parse("mailto:ann@example.com"))
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun offlineBannerFollowsTheNetwork() {
        val activity = launch()
        val banner = activity.findViewById<View>(R.id.offline_banner)
        val callbacks = shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // Every registered network callback is given the same fake network, first lost and then
        // available.
        val network = ShadowNetwork.newInstance(1)

        callbacks.forEach { it.onLost(network) }
        assertEquals(View.VISIBLE, banner.visibility)
        callbacks.forEach { it.onAvailable(network) }
        assertEquals(View.GONE, banner.visibility)
        // the page never finished loading, so it is loaded again
        assertEquals(1, shadowOf(activity.findViewById<WebView>(R.id.webview)).reloadInvocations)
    }

    @Test
    fun backGoesBackInThePageThenLeaves() {
        val activity = launch()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        // While the page can go back, a back press calls goBack and the activity stays open; once
        // it cannot, a back press finishes the activity.
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(instrumentedPackages = ["com.vallania.admin"]) // its clock is Robolectric's, for the duration
    fun leavingDuringACallShowsThePictureInPictureOverlay() {
        val call = mock(Call::class.java)
        `when`(call.from).thenReturn("Jane Doe")
        CallManager.activeCall = call
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        // userLeaving with an active call puts the activity into picture-in-picture. The
        // mode-change callback is then called by hand to swap the WebView for the overlay.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pip_overlay).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.webview).visibility)
        assertEquals("Jane Doe", activity.findViewById<TextView>(R.id.pip_caller_name).text)
        assertEquals("Connected", activity.findViewById<TextView>(R.id.pip_status).text)
        val duration = activity.findViewById<TextView>(R.id.pip_duration)
        // The duration label follows Robolectric's clock: it reads 00:00 after 1 s and 00:02 after
        // 3 s in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("00:00", duration.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("00:02", duration.text)

        // Leaving picture-in-picture hides the overlay and shows the WebView again.
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pip_overlay).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webview).visibility)
    }

    @Test
    fun pictureInPictureActionsReachCallManager() {
        val call = mock(Call::class.java)
        CallManager.activeCall = call
        for (action in listOf(CallNotificationService.ACTION_MUTE, CallNotificationService.ACTION_HANGUP)) {
            // Each action is sent to the service as a start command; with the mute flag starting
            // false, mute sends mute(true), and hang-up disconnects the active call.
            Robolectric.buildService(CallNotificationService::class.java, Intent().setAction(action))
                .create().startCommand(0, 1)
        }
        verify(call).mute(true)
        verify(call).disconnect()
    }

    @Test
    fun deniedMicrophoneShowsAToast() {
        val activity = launch()
        // Request code 100 with RECORD_AUDIO denied is the path that shows the microphone toast.
        activity.onRequestPermissionsResult(
            100, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("Microphone is required for calls", ShadowToast.getTextOfLatestToast())
    }
}
