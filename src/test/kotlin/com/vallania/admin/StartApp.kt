/*
 * Launches MainActivity under Robolectric and prints its class name and app label, the web view's
 * last loaded URL, and the Firebase app names. It then prints an indented tree of the content
 * views with their visibility.
 */
package com.vallania.admin

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not part of the test run): launches MainActivity, the launcher, under
 * Robolectric and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        println("== ${activity.javaClass.simpleName} started (${activity.getString(R.string.app_name)})")
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("Firebase apps: ${FirebaseApp.getApps(activity).map { it.name }}")
        println("Views:")
        // Starts at the content frame, so the window decor views are not printed.
        printViews(activity.window.decorView.findViewById(android.R.id.content), "  ")
    }

    private fun printViews(view: View, indent: String) {
        val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "-"
        // isShown is true only when this view and all its ancestors are visible and it is attached
        // to a window.
        val state = if (view.isShown) "visible" else "hidden"
        println("$indent${view.javaClass.simpleName} #$name: $state")
        // A WebView's own children are not walked.
        if (view is ViewGroup && view !is WebView) {
            for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
        }
    }
}
