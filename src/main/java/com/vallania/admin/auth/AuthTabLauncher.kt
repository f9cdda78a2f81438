package com.vallania.admin.auth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens a URL in a browser, preferably as a Custom Tab in the best-scoring
 * Custom Tabs capable browser, falling back to a plain ACTION_VIEW intent
 * (first in that browser, then in any browser).
 */
object AuthTabLauncher {

  private const val TAG = "Stytch/Tab"

  fun open(context: Context, url: String): Boolean {
    val uri = Uri.parse(url)
    val browser = pickBrowser(context)

    // 1) Try a real Custom Tab in a concrete browser package.
    try {
      val builder = CustomTabsIntent.Builder()
        .setShowTitle(true)
      val tab = builder.build()
      if (browser != null) {
        // With no package set, the system picks which app handles the tab.
        tab.intent.setPackage(browser)
      }
      // NEW_TASK is required when the context is not an Activity.
      tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      tab.launchUrl(context, uri)
      return true
    } catch (e: Exception) {
      Log.w(TAG, "custom tab launch failed (pkg=$browser): ${e.message}")
    }

    // 2) Try an explicit ACTION_VIEW in the chosen browser.
    if (browser != null && launchView(context, uri, browser)) return true

    // 3) Last resort: any default browser.
    return launchView(context, uri, null)
  }

  private fun launchView(context: Context, uri: Uri, pkg: String?): Boolean =
    try {
      val intent = Intent(Intent.ACTION_VIEW, uri)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      if (pkg != null) intent.setPackage(pkg)
      context.startActivity(intent)
      true
    } catch (e: ActivityNotFoundException) {
      Log.w(TAG, "view intent failed (pkg=$pkg): ${e.message}")
      false
    }

  /**
   * Highest-scoring browser advertising Custom Tabs. Preferred browsers rank
   * in list order ahead of others; packages whose name contains an unstable
   * marker (canary/beta/dev/nightly/unstable/debug) are heavily penalised.
   */
  private fun pickBrowser(context: Context): String? {
    val pm = context.packageManager
    val services = pm.queryIntentServices(
      Intent(ACTION_CUSTOM_TABS_CONNECTION),
      0,
    )
    val candidates = services.mapNotNull { it.serviceInfo?.packageName }.distinct()
    if (candidates.isEmpty()) return null

    // Ties keep the first candidate in query order.
    return candidates.maxByOrNull(::score)
  }

  private fun score(pkg: String): Int {
    val lower = pkg.lowercase()
    var s = 0
    val idx = PREFERRED.indexOf(pkg)
    // Preferred packages score 1000 minus ten per list position, e.g. "com.android.chrome" 1000
    // and "org.mozilla.firefox" 970; unlisted packages score 100.
    s += if (idx >= 0) 1000 - idx * 10 else 100
    // Substring match on the lowercased name, so "dev" also hits any package containing it; the
    // 5000 penalty ranks a marked package below every unmarked one.
    if (UNSTABLE_MARKERS.any { lower.contains(it) }) s -= 5000
    return s
  }

  private const val ACTION_CUSTOM_TABS_CONNECTION =
    "android.support.customtabs.action.CustomTabsService"

  private val PREFERRED = listOf(
    "com.android.chrome",
    "com.sec.android.app.sbrowser",
    "com.microsoft.emmx",
    "org.mozilla.firefox",
    "com.brave.browser",
    "com.opera.browser",
    "com.duckduckgo.mobile.android",
  )

  private val UNSTABLE_MARKERS = listOf("canary", "beta", "dev", "nightly", "unstable", "debug")
}
