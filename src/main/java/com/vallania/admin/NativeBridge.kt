package com.vallania.admin

import android.webkit.JavascriptInterface

/**
 * The object that MainActivity adds to the WebView as "LuminaBridge": the native actions the
 * admin page can ask for. JavaScript calls arrive on a WebView thread, so each is handed to the
 * main thread.
 */
class NativeBridge(private val activity: MainActivity) {

    /**
     * Returns once the action is queued on the main thread; the page never sees the result of the
     * CallManager call.
     */
    @JavascriptInterface
    fun answerCall() = activity.runOnUiThread { CallManager.answerCall() }

    @JavascriptInterface
    fun rejectCall() = activity.runOnUiThread { CallManager.rejectCall() }

    @JavascriptInterface
    fun hangUp() = activity.runOnUiThread { CallManager.hangUp() }

    @JavascriptInterface
    fun toggleMute() = activity.runOnUiThread { CallManager.toggleMute() }

    /** The page hands on the stats of the home-screen widget, which it is the only source of. */
    @JavascriptInterface
    fun updateWidgetData(totalLeads: Int, callsToday: Int, unreadMessages: Int, pipelineValue: Double, userName: String) =
        LuminaWidget.updateWidgetData(activity, totalLeads, callsToday, unreadMessages, pipelineValue, userName)

    /** [type] is a [MainActivity.HapticType] name, such as "SUCCESS"; unknown names do nothing. */
    @JavascriptInterface
    fun hapticFeedback(type: String) {
        // The name is matched ignoring case, so "success" and "SUCCESS" both work. An unknown name
        // returns before anything is posted.
        val haptic = MainActivity.HapticType.entries.firstOrNull { it.name.equals(type, ignoreCase = true) } ?: return
        activity.runOnUiThread { activity.hapticFeedback(haptic) }
    }
}
