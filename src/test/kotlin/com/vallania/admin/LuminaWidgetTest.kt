/*
 * Robolectric tests of the home-screen widget. The first test has the page's JavaScript bridge
 * store lead stats in the widget's preferences. It then renders the Glance widget at two sizes and
 * reads every TextView in the inflated views. The second test binds a widget id, runs the refresh
 * action, and follows the activity it starts into MainActivity to check that the dashboard route
 * reaches the WebView.
 */
package com.vallania.admin

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LuminaWidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Collects text depth-first from every TextView under view, so the assertions can check what
     * the inflated RemoteViews show regardless of layout nesting.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun statsFromThePageAreStoredAndShown() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The bridge is taken from the WebView under the name LuminaBridge and called directly, as
        // the page's script would call it.
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface("LuminaBridge") as NativeBridge
        // The arguments come back as "42", "7", "3" and "$45K": 45,300 is shown in thousands.
        bridge.updateWidgetData(42, 7, 3, 45_300.0, "Ann")

        val prefs = LuminaWidget.getPrefs(context)
        assertEquals(42, prefs.getInt(LuminaWidget.KEY_TOTAL_LEADS, 0))
        // compose renders the widget at a fixed size into RemoteViews, and apply inflates them
        // into a real view tree that texts can walk.
        val wide = runBlocking { LuminaWidget().compose(context, size = DpSize(250.dp, 110.dp)) }
        val shown = texts(wide.apply(context, FrameLayout(context)))
        assertTrue(shown.toString(), shown.containsAll(listOf("42", "Leads", "7", "Calls", "3", "Messages", "$45K", "Pipeline", "Refresh")))
        assertTrue(shown.any { it.startsWith("Updated ") })

        // the small size leaves the pipeline out
        val small = runBlocking { LuminaWidget().compose(context, size = DpSize(200.dp, 100.dp)) }
        assertTrue("Pipeline" !in texts(small.apply(context, FrameLayout(context))))
    }

    @Test
    fun refreshOpensTheDashboard() {
        // The androidx.startup provider is set up under the app's authority so its initializers
        // run before Glance is used.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.vallania.admin.androidx-startup")
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, LuminaWidgetReceiver::class.java) }
        // Binding id 7 to the widget receiver lets GlanceAppWidgetManager map that id to a
        // GlanceId.
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(7, info)
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(7)

        runBlocking { RefreshWidgetAction().onAction(context, glanceId, actionParametersOf()) }

        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(NavigationTarget(NavigationContract.ROUTE_DASHBOARD), NavigationContract.parse(started))
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        // Running the main looper for 3 s lets the activity's navigation run; the route appears
        // with its slash escaped as \/ in the evaluated script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript.contains("\\/dashboard"))
    }
}
