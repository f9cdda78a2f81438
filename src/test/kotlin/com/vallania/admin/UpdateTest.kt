/*
 * Tests UpdateManager against a MockWebServer whose update-check reply is whatever release
 * currently holds, and tests the update overlay composable on its own. Checks are forced and
 * awaited by watching the server's request count, then the main looper is idled so callbacks
 * posted there run. The download test drives the shadow DownloadManager by hand: it waits for a
 * request, writes a file that cannot match the announced checksum, marks the request done and
 * idles until progress reports -1.
 */
package com.vallania.admin

import android.app.Activity
import android.app.DownloadManager
import android.os.Environment
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<LuminaApp>()
    private val server = MockWebServer()
    /**
     * Serialised at request time, so assigning a new release changes what the next check receives.
     */
    private var release = JSONObject()

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            // Matches the full path; every other request, such as the device registration sent
            // before the check, gets an empty object.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/mobile/update/check" -> MockResponse().setBody(release.toString())
                else -> MockResponse().setBody("{}")
            }
        }
        server.start()
        System.setProperty("lumina.api.base_url", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stop() {
        System.clearProperty("lumina.api.base_url")
        server.shutdown()
    }

    /**
     * The checksum is 64 hex characters, the length of a SHA-256 digest, and does not match the
     * file the download test writes.
     */
    private fun newerRelease(versionCode: Int) = JSONObject()
        .put("updateAvailable", true).put("versionCode", versionCode).put("displayVersion", "Zaffre 2.13")
        .put("releaseColor", "Zaffre").put("size", "18 MB").put("changelog", JSONArray(listOf("Faster dialer")))
        .put("url", "https://downloads.example/lumina.apk").put("sha256", "ab".repeat(32))

    /** Runs one forced check (device registration, then the check) and returns what it reported on the main thread. */
    private fun check(manager: UpdateManager): UpdateManager.UpdateInfo? {
        var found: UpdateManager.UpdateInfo? = null
        manager.onUpdateFound = { found = it }
        // One test runs several checks on the same server, so progress is counted from the number
        // before this one.
        val before = server.requestCount
        manager.checkNow(force = true)
        val deadline = System.currentTimeMillis() + 5_000
        // Waits for both requests or five seconds; on timeout it carries on and returns whatever
        // was reported.
        while (server.requestCount < before + 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The pause gives the response handling time to post its result, and idling the main
        // looper then runs onUpdateFound.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        return found
    }

    private fun manager() = UpdateManager(context).apply {
        setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    @Test
    fun checkFindsANewerReleaseAndIgnoresOlderOrDismissedOnes() {
        release = newerRelease(BuildConfig.VERSION_CODE + 1)
        val manager = manager()
        val found = check(manager)!!
        assertEquals("Zaffre 2.13", found.release.displayVersion)
        assertEquals(listOf("Faster dialer"), found.changelog)
        // takeRequest drains every recorded request in order; exactly one must be the check, and
        // its body reports the installed version code.
        val posted = (1..server.requestCount).map { server.takeRequest() }.single { it.path == "/api/mobile/update/check" }
        assertEquals(BuildConfig.VERSION_CODE, JSONObject(posted.body.readUtf8()).getInt("currentVersionCode"))

        manager.markDismissed(BuildConfig.VERSION_CODE + 1)
        // A dismissed version stays hidden even when the check is forced.
        assertNull(check(manager))

        release = newerRelease(BuildConfig.VERSION_CODE - 1)
        // A release older than the installed build is not reported.
        assertNull(check(manager))
    }

    @Test
    fun downloadWhoseChecksumDiffersIsRejected() {
        release = newerRelease(BuildConfig.VERSION_CODE + 1)
        val manager = manager()
        val progress = mutableListOf<Float>()
        manager.onDownloadProgress = { value, _ -> progress += value }
        manager.startDownload()

        val dm = shadowOf(context.getSystemService(DownloadManager::class.java))
        val deadline = System.currentTimeMillis() + 5_000
        // Idles the main looper until the manager has enqueued a request with DownloadManager.
        while (dm.requestCount == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val apk = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "lumina-update.apk")
        apk.writeText("not the release that was announced")
        // The request id is not known here, so ids 0 to 10 are tried and the first existing
        // request is marked successful; if none exists, firstNotNullOf throws.
        shadowOf((0L..10L).firstNotNullOf { dm.getRequest(it) }).status = DownloadManager.STATUS_SUCCESSFUL
        // idleFor advances the main looper's clock so scheduled progress polls run; the loop stops
        // at -1 or at the same deadline as above.
        while (progress.lastOrNull() != -1f && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        assertEquals(-1f, progress.last())
        assertFalse(apk.exists())
    }

    @Test
    fun overlayShowsTheReleaseAndItsButtonsCallBack() {
        var updates = 0
        var dismissals = 0
        val release = currentReleaseIdentity().copy(displayVersion = "Zaffre 2.13")
        // Held in compose state, so flipping it below recomposes the overlay in place.
        val downloading = mutableStateOf(false)
        compose.setContent {
            UpdateExperienceOverlay(
                isVisible = true, release = release, changelog = listOf("Faster dialer", "New widget"),
                size = "18 MB", progress = 0.4f, isDownloading = downloading.value,
                onUpdate = { updates++ }, onDismiss = { dismissals++ },
            )
        }
        // The display version is split into an upper-cased name and the version number.
        compose.onNodeWithText("ZAFFRE").assertExists()
        compose.onNodeWithText("2.13").assertExists()
        compose.onNodeWithText("Update available").assertExists()
        compose.onNodeWithText("18 MB").assertExists()
        compose.onNodeWithText("New widget").assertExists()
        compose.onNodeWithText("Update now").performClick()
        compose.onNodeWithText("Not now").performClick()
        assertEquals(1, updates)
        assertEquals(1, dismissals)

        downloading.value = true
        compose.onNodeWithText("Downloading…").assertExists()
        // Progress 0.4f is shown as 40%, and the Update now button is gone while downloading.
        compose.onNodeWithText("40%", substring = true).assertExists()
        assertTrue(compose.onAllNodesWithText("Update now").fetchSemanticsNodes().isEmpty())
    }
}
