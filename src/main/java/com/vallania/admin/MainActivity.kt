/*
 * Hosts one full-screen WebView for the admin web app and links it to native Android features.
 * onCreate sets things up in order: splash screen, edge-to-edge window, views, permissions,
 * WebView, FCM token, network monitoring, back handling, the launch intent, and a private receiver
 * for call broadcasts. After each finished load on the admin domain, a window.LuminaNative object
 * is injected into the page. The page is then asked for a Twilio token, which initializes
 * CallManager. Native events reach the page either as 'lumina:native-call' CustomEvents or as
 * history navigation. isWebViewReady, set by the first finished load, decides whether incoming
 * intents wait 3 s or 300 ms.
 */
package com.vallania.admin

import android.Manifest
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONObject

/**
 * Main activity — hosts the admin WebView.
 * Supports GPU-accelerated rendering, native haptics, pull-to-refresh,
 * offline detection, picture-in-picture during calls,
 * and a JavaScript ↔ Kotlin communication bridge.
 */
class MainActivity : AppCompatActivity() {

    private val TAG = "VallaNia"
    /**
     * Checked in onRequestPermissionsResult, so only the result of the request made in
     * requestPermissions is handled there.
     */
    private val PERMISSION_REQUEST_CODE = 100

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var offlineBanner: View
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Becomes true on the first onPageFinished and is never set back to false in this class. It
     * picks the short or long delay for incoming intents, hides the progress bar on later loads,
     * and stops onAvailable from reloading a page that has already loaded.
     */
    private var isWebViewReady = false

    // PiP state
    private var isInPipMode = false
    /**
     * Bound to the main looper, so the PiP duration runnable can update TextViews directly. The
     * runnable and start time below are only set while picture-in-picture shows an active call.
     */
    private val pipDurationHandler = Handler(Looper.getMainLooper())
    private var pipDurationRunnable: Runnable? = null
    private var pipCallStartTime: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash screen before super.onCreate
        installSplashScreen()

        super.onCreate(savedInstanceState)

        // Enable edge-to-edge display
        setupEdgeToEdge()

        setContentView(R.layout.activity_main)

        // These lateinit views must be set after setContentView and before the swipe listener or
        // the network callback can fire, because both use them.
        progressBar = findViewById(R.id.progress_bar)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        offlineBanner = findViewById(R.id.offline_banner)

        // Pull-to-refresh with accent colour
        swipeRefresh.setColorSchemeColors(Color.parseColor("#3B82F6"))
        swipeRefresh.setProgressBackgroundColorSchemeColor(Color.parseColor("#1A1A24"))
        // A pull reloads the current page. The spinner is stopped in onProgressChanged when
        // progress reaches 100, not here.
        swipeRefresh.setOnRefreshListener {
            hapticFeedback(HapticType.LIGHT)
            webView.reload()
        }

        // Request permissions: microphone, notifications, bluetooth
        requestPermissions()

        // Initialize WebView
        setupWebView(savedInstanceState)

        // Fetch and register FCM token
        registerFcmToken()

        // Network monitoring for offline detection
        monitorNetworkState()

        // Predictive back gesture
        setupPredictiveBack()

        // Handle quick-dial / deep links / navigation from share sheet or shortcuts
        handleIncomingIntent(intent)

        // Register for call event broadcasts
        val filter = IntentFilter("com.vallania.admin.CALL_EVENT")
        // The receiver is registered last, after webView exists, because every event it receives
        // goes to notifyWebView. RECEIVER_NOT_EXPORTED keeps other apps from delivering this
        // action. Android 13 and later take the flag on the platform overload; older versions go
        // through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(callEventReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(this, callEventReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * Undoes both registrations made in onCreate. Without this, the receiver and the network
     * callback would keep pointing at a destroyed activity and its views.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(callEventReceiver)
        networkCallback?.let {
            val cm = getSystemService(ConnectivityManager::class.java)
            cm?.unregisterNetworkCallback(it)
        }
    }

    /**
     * A new intent delivered to a running instance is routed like the launch intent. By then a
     * page has usually finished loading, so the 300 ms delay applies.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    // ─── Setup ───────────────────────────────────────────────────────────────

    private fun setupEdgeToEdge() {
        // Lets content draw under the system bars. The page is pushed below the status bar later,
        // by the CSS that injectNativeBridge adds.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.parseColor("#0A0A0F")

        // false for both bars keeps the system icons light, for use on dark bar backgrounds.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // Cutout support for notched devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES lets the window extend into a display cutout on the short edges of the
            // screen.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    /**
     * Collects only permissions not yet granted, and skips ones that do not exist on the running
     * version: notifications before Android 13, Bluetooth connect before Android 12. If the list
     * is empty, no request is made and no result arrives for PERMISSION_REQUEST_CODE.
     */
    private fun requestPermissions() {
        val permissions = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }

        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * Settings, both clients and the JavaScript interface are all installed before the first load
     * or restore, so no page runs without them.
     */
    private fun setupWebView(savedInstanceState: Bundle?) {
        webView = findViewById(R.id.webview)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            // Strips the WebView markers from the default user agent. For example, '(Linux;
            // Android; wv) ... Version/4.0 Chrome/...' becomes '(Linux; Android) ... Chrome/...'.
            userAgentString = userAgentString.replace("; wv)", ")").replace("Version/4.0 ", "")
            setSupportMultipleWindows(false)
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            textZoom = 100
        }

        // GPU-accelerated rendering
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Always allow overscroll, hide the vertical scrollbar
        webView.overScrollMode = View.OVER_SCROLL_ALWAYS
        webView.isVerticalScrollBarEnabled = false

        // WebChromeClient
        webView.webChromeClient = object : WebChromeClient() {
            // Grants only audio capture, and only while the app holds RECORD_AUDIO. A request for
            // audio plus video gets just audio; if nothing qualifies, the whole request is denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                val permissions = request.resources.filter { perm ->
                    perm == PermissionRequest.RESOURCE_AUDIO_CAPTURE &&
                        ContextCompat.checkSelfPermission(this@MainActivity,
                            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                }
                if (permissions.isNotEmpty()) {
                    request.grant(permissions.toTypedArray())
                } else {
                    request.deny()
                }
            }

            // The bar is made visible only before the first page finishes, so in-app reloads do
            // not flash it. Reaching 100 hides it and also ends the pull-to-refresh spinner.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                if (newProgress >= 100) {
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                } else if (!isWebViewReady) {
                    progressBar.visibility = View.VISIBLE
                }
            }

            // Returning true marks the message as handled. Each message is logged under the tag
            // WebView with its level, text and source position.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("WebView", "${consoleMessage.messageLevel()}: " +
                    "${consoleMessage.message()} [${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}]")
                return true
            }
        }

        // WebViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Links such as mailto: have no host. isHostOrSubdomain returns false for a null
                // host, so they go to the external intent below.
                val host = request.url.host

                // Allow Cloudflare Access OAuth flow
                if (isHostOrSubdomain(host, "accounts.google.com") ||
                    isHostOrSubdomain(host, "cloudflareaccess.com") ||
                    isHostOrSubdomain(host, "dashboard-app.example") ||
                    isHostOrSubdomain(host, "dashboard-app-admin.example")) {
                    // Returning false lets this WebView load the URL itself. The startup host is a
                    // subdomain of the allowed admin domain, so in-app navigation stays here.
                    return false
                }

                // Open external links in browser
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                try {
                    startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    // No installed app opens this link; the page stays as it is
                }
                // Returning true tells WebView the navigation was handled. The current page stays
                // either way, whether or not an app opened the link.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Set for every finished page, including sign-in pages, so a completed sign-in
                // redirect also counts as ready.
                isWebViewReady = true
                progressBar.visibility = View.GONE

                // Inject native bridge JavaScript after admin page loads
                if (isHostOrSubdomain(Uri.parse(url).host, "dashboard-app.example") && !url.contains("cloudflareaccess")) {
                    // Runs on each finished load on the admin domain whose URL does not mention
                    // cloudflareaccess. So every reload injects the bridge again and starts
                    // another token request.
                    injectNativeBridge(view)
                    registerTwilioDevice()
                }
            }

            // Only main-frame failures are logged; subresource errors pass silently. Nothing is
            // shown to the user from here; the offline banner is driven by network callbacks.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    Log.e(TAG, "WebView error: ${error.errorCode} ${error.description}")
                }
            }
        }

        // JavaScript interface
        webView.addJavascriptInterface(NativeBridge(this), "LuminaBridge")

        // Restore or load
        if (savedInstanceState != null) {
            // Restores the back/forward history saved by onSaveInstanceState instead of loading
            // the start page again.
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl("https://admin.dashboard-app.example")
        }
    }

    /**
     * The comparison is case-insensitive and needs an exact match or a dot before the domain.
     * 'Accounts.Google.com' matches accounts.google.com. 'xaccounts.google.com' does not, because
     * it lacks the '.accounts.google.com' suffix.
     */
    private fun isHostOrSubdomain(host: String?, domain: String): Boolean {
        val h = host?.lowercase() ?: return false
        return h == domain || h.endsWith(".$domain")
    }

    // ─── Native Bridge Injection ─────────────────────────────────────────────────

    private fun injectNativeBridge(view: WebView) {
        // The physical pixel height is converted to dp, since CSS px in the WebView correspond to
        // dp.
        val statusBarHeight = getStatusBarHeight()
        // Truncates rather than rounds. For example, 72 px at density 2.75 gives 26.18, which
        // becomes 26.
        val statusBarDp = (statusBarHeight / resources.displayMetrics.density).toInt()

        // Safe to inject again on the same page: it reuses the style element with id
        // lumina-native-padding, so a repeat replaces its rules instead of stacking them.
        // window.LuminaNative must exist before notifyWebView will dispatch anything.
        val js = """
            (function() {
                window.LuminaNative = {
                    isAndroid: true,
                    version: '1.0.0',
                    deviceModel: '${android.os.Build.MODEL}',
                    sdkVersion: ${android.os.Build.VERSION.SDK_INT},
                    statusBarHeight: $statusBarDp,
                    callState: null,
                };

                // Add padding for the Android status bar so it doesn't overlap the app UI
                var style = document.getElementById('lumina-native-padding');
                if (!style) {
                    style = document.createElement('style');
                    style.id = 'lumina-native-padding';
                    document.head.appendChild(style);
                }
                var sb = $statusBarDp;
                style.textContent = '' +
                    ':root { --native-safe-top: ' + sb + 'px; }' +
                    '.vt-sidebar { top: ' + sb + 'px !important; height: calc(100vh - ' + sb + 'px) !important; }' +
                    '.vt-main-content { padding-top: calc(4rem + ' + sb + 'px) !important; }' +
                    'header.fixed, .fixed.top-0.right-0 { top: ' + sb + 'px !important; }' +
                    '.fixed.inset-0 { top: ' + sb + 'px !important; }';

                // Also set CSS env variable for safe area
                document.documentElement.style.setProperty('--native-status-bar', '${statusBarDp}px');

                console.log('[LuminaNative] Bridge injected — ${android.os.Build.MODEL} (API ${android.os.Build.VERSION.SDK_INT}), statusBar: ${statusBarDp}dp');
            })();
        """.trimIndent()

        // No callback is given, so the script's return value is discarded.
        view.evaluateJavascript(js, null)
    }

    /**
     * Looks up the framework dimen by name. If it is missing, this returns 0 and the injected
     * padding becomes 0px.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    // ─── FCM Token ───────────────────────────────────────────────────────────

    private fun registerFcmToken() {
        // Asynchronous: the listeners run after onCreate has returned. CallManager gets the token
        // whenever the fetch succeeds, independent of when the page finishes loading.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                Log.d(TAG, "FCM token: ${token.take(20)}...")
                CallManager.setFcmToken(token)
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "FCM token fetch failed", e)
            }
    }

    // ─── Twilio ──────────────────────────────────────────────────────────────

    private var twilioRegistrationAttempts = 0

    /**
     * Each call counts one attempt, and the fourth call in a row returns right away. The counter
     * resets only on success, so after three failures, later page loads skip registration too.
     */
    private fun registerTwilioDevice() {
        twilioRegistrationAttempts++
        if (twilioRegistrationAttempts > 3) {
            Log.e(TAG, "Twilio registration failed after 3 attempts")
            return
        }

        // Ask the WebView for a Twilio access token, then initialize CallManager. The request is
        // synchronous: evaluateJavascript hands back the script's value, not what a promise resolves to.
        val js = """
            (function() {
                try {
                    const xhr = new XMLHttpRequest();
                    xhr.open('POST', '/api/twilio/token', false);
                    xhr.setRequestHeader('Content-Type', 'application/json');
                    xhr.send(JSON.stringify({ platform: 'android' }));
                    if (xhr.status < 200 || xhr.status > 299) return JSON.stringify({ error: xhr.status });
                    return JSON.stringify(JSON.parse(xhr.responseText));
                } catch (e) {
                    return JSON.stringify({ error: e.message });
                }
            })();
        """.trimIndent()

        // The script makes a synchronous XHR, relative to the current page's origin. Its return
        // value is a string, which evaluateJavascript hands back JSON-encoded.
        webView.evaluateJavascript(js) { result ->
            try {
                // Undoes the JSON string encoding. For example, the raw result
                // "{\"token\":\"t\",\"identity\":\"a\"}" becomes {"token":"t","identity":"a"}. Any
                // payload containing the text "error" in quotes counts as a failure.
                val json = result!!.trim('"').replace("\\\"", "\"").replace("\\\\", "\\")
                if (json.contains("\"error\"")) {
                    Log.e(TAG, "Token fetch failed (attempt $twilioRegistrationAttempts): $json")
                    // Retry with a delay that grows with each attempt
                    Handler(Looper.getMainLooper()).postDelayed({
                        registerTwilioDevice()
                    }, twilioRegistrationAttempts * 5000L)
                    return@evaluateJavascript
                }

                // Resetting here lets a later page load run the full set of attempts again.
                twilioRegistrationAttempts = 0
                val tokenData = JSONObject(json)
                val accessToken = tokenData.getString("token")
                val identity = tokenData.getString("identity")

                Log.d(TAG, "Twilio token obtained for: $identity")
                // Both token and identity must be present. If either is missing, getString throws
                // and the catch below logs it, without initializing CallManager or retrying.
                CallManager.initialize(this, accessToken, identity)
                hapticFeedback(HapticType.SUCCESS)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse token", e)
            }
        }
    }

    // ─── Call → WebView Communication ────────────────────────────────────────

    /**
     * Receives call event broadcasts and forwards them to the WebView.
     */
    private val callEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without an 'event' extra are dropped; a missing 'data' extra becomes an
            // empty JSON object. Only connected, disconnected and failed also trigger a vibration.
            val event = intent.getStringExtra("event") ?: return
            val data = intent.getStringExtra("data") ?: "{}"
            notifyWebView(event, data)

            // Native haptic for call events
            when (event) {
                "connected" -> hapticFeedback(HapticType.SUCCESS)
                "disconnected" -> hapticFeedback(HapticType.LIGHT)
                "failed" -> hapticFeedback(HapticType.ERROR)
            }
        }
    }

    /**
     * Sends call state events into the WebView via JavaScript CustomEvent
     * named 'lumina:native-call'.
     */
    fun notifyWebView(event: String, data: String = "{}") {
        // Can be called from any thread. The script is evaluated on the UI thread, where WebView
        // calls must run.
        runOnUiThread {
            // Quoted as JS string literals; the page gets data back as the JSON value it holds
            val quotedEvent = JSONObject.quote(event)
            val js = """
                (function() {
                    if (window.LuminaNative) {
                        window.LuminaNative.callState = $quotedEvent;
                        window.dispatchEvent(new CustomEvent('lumina:native-call', {
                            detail: { event: $quotedEvent, data: JSON.parse(${JSONObject.quote(data)}) }
                        }));
                    }
                })();
            """.trimIndent()
            // Nothing happens if the bridge has not been injected on the current page. If data is
            // not valid JSON, JSON.parse throws after callState is set, and no event fires.
            webView.evaluateJavascript(js, null)
        }
    }

    // ─── Network Monitoring ──────────────────────────────────────────────────

    private fun monitorNetworkState() {
        // If the service is unavailable, no callback is created. networkCallback stays null and
        // onDestroy skips unregistering.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return

        // ConnectivityManager runs these callbacks off the main thread, so both switch to the UI
        // thread before touching views.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    offlineBanner.visibility = View.GONE
                    // Reloads only when no page has finished yet, for example after an offline
                    // start. An already loaded page is left alone when connectivity returns.
                    if (!isWebViewReady) {
                        webView.reload()
                    }
                }
            }

            // Each lost network shows the banner and vibrates. Only a later onAvailable hides the
            // banner again.
            override fun onLost(network: Network) {
                runOnUiThread {
                    offlineBanner.visibility = View.VISIBLE
                    hapticFeedback(HapticType.ERROR)
                }
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Only the INTERNET capability is required, not validation. A network that merely
        // advertises internet therefore counts as online.
        cm.registerNetworkCallback(request, networkCallback!!)

        // Check current state
        val activeNetwork = cm.activeNetwork
        // The callback reports only later changes, so this one-time check covers starting offline.
        // A null active network, or one without INTERNET, shows the banner.
        val capabilities = activeNetwork?.let { cm.getNetworkCapabilities(it) }
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            offlineBanner.visibility = View.VISIBLE
        }
    }

    // ─── Haptics ─────────────────────────────────────────────────────────────

    enum class HapticType { LIGHT, SUCCESS, ERROR }

    /**
     * Trigger custom haptic patterns for native feel.
     */
    fun hapticFeedback(type: HapticType) {
        // Android 12 and later get the default vibrator through VibratorManager; older versions
        // ask for Vibrator directly. A null service skips the vibration.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = getSystemService(VibratorManager::class.java)
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Vibrator::class.java)
        } ?: return

        val effect = when (type) {
            HapticType.LIGHT -> {
                // Light tick — refresh / call ended
                VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE)
            }
            // Waveform timings alternate off and on, in milliseconds: wait 0, buzz 30, pause 50,
            // buzz 30. A repeat index of -1 plays the pattern once.
            HapticType.SUCCESS -> {
                // Double tap — call connected / action confirmed
                VibrationEffect.createWaveform(longArrayOf(0, 30, 50, 30), -1)
            }
            // Three 50 ms buzzes separated by 30 ms pauses, played once.
            HapticType.ERROR -> {
                // Triple buzz — call failed / offline
                VibrationEffect.createWaveform(longArrayOf(0, 50, 30, 50, 30, 50), -1)
            }
        }
        vibrator.vibrate(effect)
    }

    // ─── Navigation via Intent (shortcuts / share sheet / deep links) ────────

    /**
     * Handles:
     * 1. ACTION_SEND (share sheet) — extract phone number and dial
     * 2. Deep link lumina:// URIs
     * 3. Static shortcut quick-dial
     * 4. NAVIGATE_TO route from static shortcuts
     */
    private fun handleIncomingIntent(intent: Intent?) {
        // The cases are checked in order, and the first match returns. A share intent without text
        // returns early as well, so it never reaches the navigation case.
        if (intent == null) return

        // Case 1: Share sheet — ACTION_SEND with text/plain containing phone number
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
            // The extracted number contains only '+' and digits, which is why the JSON string
            // template at the dial call stays valid.
            val phoneNumber = extractPhoneNumber(sharedText)
            if (phoneNumber != null) {
                Log.d(TAG, "Share sheet: dialing $phoneNumber")
                hapticFeedback(HapticType.SUCCESS)
                // The delay is fixed, not tied to load completion: 3 s if no page has finished
                // yet, 300 ms otherwise. The page only receives the dial if window.LuminaNative
                // exists by then.
                Handler(Looper.getMainLooper()).postDelayed({
                    notifyWebView("quick-dial", """{"phone":"$phoneNumber","name":"Shared Contact"}""")
                }, if (!isWebViewReady) 3000L else 300L)
            } else {
                Log.d(TAG, "Share sheet: no phone number found in '$sharedText'")
            }
            return
        }

        // Case 2: Deep link lumina://<host>/<number>
        if (intent.action == Intent.ACTION_VIEW && intent.data?.scheme == "lumina") {
            val number = intent.data?.pathSegments?.firstOrNull() ?: return
            Log.d(TAG, "Deep link: dialing $number")
            hapticFeedback(HapticType.SUCCESS)
            Handler(Looper.getMainLooper()).postDelayed({
                notifyWebView("quick-dial", JSONObject().put("phone", number).put("name", "").toString())
            }, if (!isWebViewReady) 3000L else 300L)
            return
        }

        // Case 3: Static shortcut quick-dial
        if (intent.action == "com.vallania.admin.QUICK_DIAL") {
            // An intent without a phone extra is ignored; a missing name becomes 'Contact'.
            val number = intent.getStringExtra("phone") ?: return
            val name = intent.getStringExtra("name") ?: "Contact"
            Log.d(TAG, "Quick dial: $name ($number)")
            hapticFeedback(HapticType.SUCCESS)
            Handler(Looper.getMainLooper()).postDelayed({
                notifyWebView("quick-dial", JSONObject().put("phone", number).put("name", name).toString())
            }, if (!isWebViewReady) 3000L else 300L)
            return
        }

        // Case 4: Navigate to a route (from static shortcuts)
        val navigateTo = intent.getStringExtra("navigate_to")
            ?: NavigationContract.parse(intent)?.let { "/${it.routeKey}" } ?: return
        // The navigate_to extra takes priority. Otherwise NavigationContract.parse supplies a
        // routeKey, which gets a leading slash, so calls becomes /calls. If neither gives a value,
        // the method returned before this point.
        Log.d(TAG, "Navigating to: $navigateTo")
        // Navigates immediately once a page has finished; otherwise it waits once, for 3 s.
        if (isWebViewReady) {
            navigateWebView(navigateTo)
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                navigateWebView(navigateTo)
            }, 3000L)
        }
    }

    /**
     * Extract a phone number from text, handling common formats:
     * "tel:+1234567890", "+1 (234) 567-890", "(555) 123-4567", "John Doe +1 555-123-4567"
     */
    private fun extractPhoneNumber(text: String): String? {
        // Try tel: URI format first
        val telMatch = Regex("tel:([+\\d\\-() ]+)").find(text)
        // In tel: form, everything but '+' and digits is stripped. For example, 'tel:+1 (555)
        // 123-4567' gives +15551234567. This form is not length-checked.
        if (telMatch != null) return telMatch.groupValues[1].replace(Regex("[^+\\d]"), "")

        // Try finding a phone number pattern in the text
        val phoneMatch = Regex("[+]?[\\d\\-() .]{10,}").find(text)
        // Only the first run of 10 or more digits, dashes, brackets, spaces and dots is
        // considered. For example, 'Call (555) 123-4567 now' matches ' (555) 123-4567 ' and cleans
        // to 5551234567.
        if (phoneMatch != null) {
            val cleaned = phoneMatch.value.replace(Regex("[^+\\d]"), "")
            // The '+' counts toward the length, so '+' followed by 14 digits is 15 and still
            // accepted. If the first run cleans to fewer than 10 or more than 15 characters, the
            // result is null, and later runs are not tried.
            if (cleaned.length in 10..15) return cleaned
        }
        return null
    }

    private fun navigateWebView(path: String) {
        // Quoted as a JS string literal so the path cannot break out of the script
        val quotedPath = JSONObject.quote(path)
        // pushState changes the URL without reloading. The synthetic popstate then lets
        // client-side routers that listen for it render the new route.
        val js = """
            (function() {
                // Use React Router navigation if available, otherwise direct navigation
                if (window.history && window.history.pushState) {
                    window.history.pushState({}, '', $quotedPath);
                    window.dispatchEvent(new PopStateEvent('popstate'));
                } else {
                    window.location.href = $quotedPath;
                }
                console.log('[LuminaNative] Navigated to: ' + $quotedPath);
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    // ─── Predictive Back ─────────────────────────────────────────────────────

    private fun setupPredictiveBack() {
        // The callback is tied to this activity's lifecycle, so it is active only while the
        // activity is started.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While in PiP, back presses are consumed and do nothing.
                if (isInPipMode) return // PiP handles its own lifecycle
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // Fall back to the default back behaviour
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    // ─── Picture-in-Picture (Android 12+) ────────────────────────────────────

    /**
     * Enter PiP mode when a call is active.
     * Shows a compact floating window with call info + mute + hang-up controls.
     */
    private fun enterPipMode() {
        // Does nothing without an active call; onUserLeaveHint is the only caller shown.
        if (CallManager.activeCall == null) return
        val callName = CallManager.activeCall?.from ?: "In Call"

        // Build remote actions for the PiP window
        val muteIntent = Intent(this, CallNotificationService::class.java).apply {
            action = CallNotificationService.ACTION_MUTE
        }
        // Both actions go to CallNotificationService through immutable service PendingIntents.
        // Their different actions and request codes keep mute and hang-up from replacing each
        // other.
        val mutePending = PendingIntent.getService(
            this, 10, muteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The icon and labels reflect the mute state at the moment PiP is entered.
        val muteAction = RemoteAction(
            Icon.createWithResource(this,
                if (CallManager.isMuted) android.R.drawable.ic_lock_silent_mode
                else android.R.drawable.ic_lock_silent_mode_off),
            if (CallManager.isMuted) "Unmute" else "Mute",
            if (CallManager.isMuted) "Unmute microphone" else "Mute microphone",
            mutePending
        )

        val hangupIntent = Intent(this, CallNotificationService::class.java).apply {
            action = CallNotificationService.ACTION_HANGUP
        }
        val hangupPending = PendingIntent.getService(
            this, 11, hangupIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val hangupAction = RemoteAction(
            Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
            "Hang Up",
            "End the call",
            hangupPending
        )

        // 9:16 gives a tall window. Auto-enter stays off on Android 12 and later, so PiP starts
        // only through this method.
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(9, 16)) // Portrait orientation
            .setActions(listOf(muteAction, hangupAction))
            .apply {
                // We manually enter PiP; auto-enter exists from Android 12
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setAutoEnterEnabled(false)
            }
            .build()

        // The switch is reported to onPictureInPictureModeChanged, which swaps the WebView for the
        // native overlay.
        enterPictureInPictureMode(params)
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // isInPipMode mirrors the system state for the back handler and onUserLeaveHint.
        isInPipMode = isInPictureInPictureMode

        // The overlay views are looked up on each change and treated as nullable; if a view is
        // missing, only its update is skipped.
        val pipOverlay = findViewById<View>(R.id.pip_overlay)
        val pipCallerName = findViewById<TextView>(R.id.pip_caller_name)
        val pipDuration = findViewById<TextView>(R.id.pip_duration)
        val pipStatus = findViewById<TextView>(R.id.pip_status)

        // The overlay needs both PiP and an active call. Entering PiP without a call takes the
        // restore branch.
        if (isInPictureInPictureMode && CallManager.activeCall != null) {
            // Show PiP overlay, hide WebView
            pipOverlay?.visibility = View.VISIBLE
            webView.visibility = View.GONE
            swipeRefresh.visibility = View.GONE

            // Update caller name
            pipCallerName?.text = CallManager.activeCall?.from ?: "Unknown"

            // Update status
            val status = if (CallManager.isMuted) "Muted" else "Connected"
            pipStatus?.text = status

            // Start ticking call duration
            pipDurationRunnable?.let { pipDurationHandler.removeCallbacks(it) }
            // Uses the session's recorded start time when it is positive, so the timer shows the
            // whole call. Otherwise it counts from the moment PiP opened.
            pipCallStartTime = CallSessionStore.state.value.callStartTimeMillis.takeIf { it > 0L }
                ?: System.currentTimeMillis()
            pipDurationRunnable = object : Runnable {
                override fun run() {
                    // Whole seconds since the start. For example, 125 s gives mins 2 and secs 5,
                    // shown as 02:05.
                    val elapsed = (System.currentTimeMillis() - pipCallStartTime) / 1000
                    val mins = elapsed / 60
                    val secs = elapsed % 60
                    pipDuration?.text = String.format("%02d:%02d", mins, secs)
                    // Reposts itself every second until the exit branch removes it.
                    pipDurationHandler.postDelayed(this, 1000)
                }
            }
            pipDurationHandler.post(pipDurationRunnable!!)
        } else {
            // Restore full screen WebView
            pipOverlay?.visibility = View.GONE
            webView.visibility = View.VISIBLE
            swipeRefresh.visibility = View.VISIBLE

            // Stop duration ticker
            pipDurationRunnable?.let { pipDurationHandler.removeCallbacks(it) }
            pipDurationRunnable = null
        }
    }

    /**
     * Called when the user leaves the app, for example with Home. This is the only path shown that
     * enters PiP, and only during an active call that is not already in PiP.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Auto-enter PiP when user presses Home during an active call
        if (CallManager.activeCall != null && !isInPipMode) {
            enterPipMode()
        }
    }

    // ─── WebView Lifecycle ───────────────────────────────────────────────────

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves WebView history into the same Bundle that setupWebView later passes to
        // restoreState.
        webView.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Resumes WebView processing along with the activity.
        webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Pauses WebView processing while the activity is not in the foreground.
        webView.onPause()
    }

    // ─── Permissions Result ──────────────────────────────────────────────────

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Pairs each permission name with its result and keeps those not granted. A cancelled
            // request delivers empty arrays, so nothing counts as denied.
            val denied = permissions.zip(grantResults.toTypedArray())
                .filter { it.second != PackageManager.PERMISSION_GRANTED }

            // Only a microphone denial is reported to the user; denied notification or Bluetooth
            // permissions pass silently.
            if (denied.any { it.first == Manifest.permission.RECORD_AUDIO }) {
                Toast.makeText(this,
                    "Microphone is required for calls",
                    Toast.LENGTH_LONG).show()
                hapticFeedback(HapticType.ERROR)
            }
        }
    }
}
