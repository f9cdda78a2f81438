/*
 * Keeps fatal-crash records as a JSON array in a private preferences file. install puts a handler
 * in front of the existing default one and tracks the last resumed activity's class name. On a
 * crash the handler appends an unread entry with that name, the network type and the device, puts
 * the stack trace in CrashReporter.pendingCrash, and then passes the crash to the previous
 * handler. getUnreadLogs, markAllRead and clearAll read or rewrite the same array.
 */
package com.vallania.admin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's crash log, kept on the device in its private preferences. [install] makes it the
 * uncaught-exception handler: a crash is logged with the screen and network it happened on, becomes
 * [CrashReporter.pendingCrash], and then goes on to the handler that was there before.
 */
object LuminaCrashLogger {
    /**
     * userAction is never stored in the entries, so logs read back through getUnreadLogs always
     * have it null.
     */
    data class CrashLog(
        val crashType: String,
        val throwableClass: String,
        val throwableMessage: String,
        val screenName: String,
        val networkType: String,
        val device: String,
        val userAction: String? = null,
    )

    /**
     * Volatile because it is written on the main thread and read on whichever thread crashes. It
     * stays "none" until an activity resumes.
     */
    @Volatile private var screenName = "none"

    private class Handler(val context: Context, val previous: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            // runCatching lets a failure while logging still reach the previous handler.
            runCatching { log(context, thread, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    fun install(app: Application) {
        // Installed again in the same process (a re-created application), it replaces its own handler.
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // If the current handler is already one of these, its previous handler is reused, so
        // installing again neither wraps this handler in itself nor logs a crash twice.
        Thread.setDefaultUncaughtExceptionHandler(Handler(app, (current as? Handler)?.previous ?: current))
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                screenName = activity.javaClass.simpleName
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Synchronized on the object together with markAllRead and clearAll, so a crash append and a
     * rewrite cannot interleave their load and save.
     */
    @Synchronized
    private fun log(context: Context, thread: Thread, error: Throwable) {
        val entry = JSONObject()
            .put("crashType", "fatal")
            .put("throwableClass", error.javaClass.name)
            .put("throwableMessage", error.message.orEmpty())
            .put("screenName", screenName)
            .put("networkType", networkType(context))
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL} (API ${Build.VERSION.SDK_INT})")
            .put("read", false)
        // Each crash loads the whole list, appends one unread entry and writes the list back.
        save(context, load(context) + entry)
        CrashReporter.pendingCrash = "Thread: ${thread.name}\n${error.stackTraceToString()}"
    }

    /**
     * Returns only unread entries, oldest first, without marking them; markAllRead does the
     * marking.
     */
    fun getUnreadLogs(context: Context): List<CrashLog> = load(context).filter { !it.getBoolean("read") }.map {
        CrashLog(
            crashType = it.getString("crashType"),
            throwableClass = it.getString("throwableClass"),
            throwableMessage = it.getString("throwableMessage"),
            screenName = it.getString("screenName"),
            networkType = it.getString("networkType"),
            device = it.getString("device"),
        )
    }

    @Synchronized
    fun markAllRead(context: Context) = save(context, load(context).map { it.put("read", true) })

    @Synchronized
    fun clearAll(context: Context) = save(context, emptyList())

    private fun networkType(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // No connectivity manager, no active network or no capabilities all report "offline".
        // Wi-Fi is checked before cellular, so a network with both reports "wifi".
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return "offline"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("lumina_crash_log", Context.MODE_PRIVATE)

    private fun load(context: Context): List<JSONObject> {
        // A missing key reads as an empty array.
        val logs = JSONArray(prefs(context).getString("logs", "[]"))
        return List(logs.length()) { logs.getJSONObject(it) }
    }

    // commit, not apply: a crash is written before the process goes down
    private fun save(context: Context, logs: List<JSONObject>) {
        prefs(context).edit().putString("logs", JSONArray(logs).toString()).commit()
    }
}
