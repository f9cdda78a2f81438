/*
 * Launches MainActivity under Robolectric through setup(), which drives create, start and resume.
 * It then checks the launch state in one pass: the URL the web view last loaded, the swipe_refresh
 * view visible, the pip_overlay view gone, and Firebase initialised with a messaging instance
 * available.
 */
package com.vallania.admin

import android.view.View
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {

    @Test
    fun launchLoadsTheAdminAppWithFirebaseReady() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://admin.dashboard-app.example", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.swipe_refresh).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pip_overlay).visibility)
        // getApps is non-empty only once some Firebase app has been initialised, so this fails if
        // launch skips it.
        assertTrue(FirebaseApp.getApps(ApplicationProvider.getApplicationContext()).isNotEmpty())
        assertNotNull(FirebaseMessaging.getInstance())
    }
}
