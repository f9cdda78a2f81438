/*
 * Checks a server endpoint for a newer release, downloads its APK through the system
 * DownloadManager, verifies the file's SHA-256 and hands it to the package installer once no call
 * workflow blocks installing. Checks run as coroutines on an IO scope, while UI callbacks and the
 * download progress poller run on a main-looper Handler. The JSON manifest from the latest
 * successful check is cached in pendingManifest, and the download step reads it from there.
 * startDownload clears that cache and reruns a forced check first, so the download reads only a
 * manifest stored after the clear. A dismissed version code is persisted in shared preferences and
 * suppresses prompts for that exact code unless the server forces the update; setActivity or
 * initialize must run first, since checks and downloads give up without a live Activity.
 */
package com.vallania.admin

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumActionType
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * UpdateManager — In-App Update Check & Download
 *
 * Checks for updates from /api/mobile/update/check endpoint.
 * Supports force updates, changelog display, download progress, and installation.
 *
 * Response fields read:
 * {
 *   "updateAvailable": true,
 *   "versionCode": 60,
 *   "displayVersion": "...",
 *   "url": "...",
 *   "sha256": "...",
 *   "changelog": ["line1", "line2"],
 *   "size": "2.4 MB",
 *   "forceUpdate": false
 * }
 */
class UpdateManager(private val context: Context) {
    companion object {
        private const val TAG = "UpdateManager"
        /** Periodic update check interval (10 min). */
        private const val CHECK_INTERVAL_MS = 600_000L
        /**
         * Minimum gap between checks triggered by onActivityResumed, compared against
         * lastResumeCheckAt.
         */
        private const val RESUME_THROTTLE_MS = 60_000L
        /**
         * One preference key holds a single dismissed version code, so a newer dismissal
         * overwrites the older one.
         */
        private const val DISMISS_PREFS = "lumina_update"
        private const val DISMISS_KEY = "dismissed_version_code"

        /**
         * Whether the operator has dismissed the dialog for the given versionCode.
         */
        fun isDismissed(context: Context, versionCode: Int): Boolean {
            // With nothing stored, the default -1 is compared, so any version code other than -1
            // reads as not dismissed.
            return context.getSharedPreferences(DISMISS_PREFS, Context.MODE_PRIVATE)
                .getInt(DISMISS_KEY, -1) == versionCode
        }
    }

    /**
     * Built by doCheckForUpdateRaw from the check response; changelog is empty and size is "" when
     * the response omits them.
     */
    data class UpdateInfo(
        val release: ReleaseIdentity,
        val changelog: List<String>,
        val size: String,
        val forceUpdate: Boolean = false
    )

    /**
     * Always invoked through handler.post, so it runs on the main thread; when null the found
     * update is still recorded in UpdateStateStore but no callback runs.
     */
    var onUpdateFound: ((UpdateInfo) -> Unit)? = null
    /**
     * Receives 0f with null when a download is requested, fractions from 0 to 1 while bytes
     * arrive, -1f with null on any failure, and 1f with the file only after the checksum matches;
     * every call is posted to the main thread.
     */
    var onDownloadProgress: ((Float, File?) -> Unit)? = null

    /**
     * Runs the periodic check, posted UI callbacks and the download progress poller; cleanup
     * removes everything pending on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held weakly so this manager does not keep a destroyed Activity alive; once cleared, checks
     * report skipped_no_activity and downloads report failed_no_activity.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * The SupervisorJob keeps one failing child from cancelling the scope or its siblings; after
     * cleanup cancels the Job, later launches here do not run their bodies.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // DownloadManager id of the current download.
    private var downloadId: Long = -1L
    // Manifest from the last successful /check call; read by the download step.
    @Volatile private var pendingManifest: JSONObject? = null

    /**
     * Hard cap on the download progress poller:
     * 1200 polls × 500 ms = 10 minutes.
     */
    private var progressPollCount: Int = 0
    private val MAX_PROGRESS_POLLS = 1200

    /**
     * In-flight guards and resume throttle.
     *
     * `checkInFlight` drops a /check fire while another one is pending.
     * `downloadInFlight` drops a second download request while one is running.
     * `lastResumeCheckAt` rate-limits checks triggered by [onActivityResumed].
     */
    @Volatile private var checkInFlight: Boolean = false
    /**
     * Set synchronously in startDownload and cleared only by endDownload.
     */
    @Volatile private var downloadInFlight: Boolean = false
    /**
     * Starts at 0, so the first resume after construction passes the throttle.
     */
    @Volatile private var lastResumeCheckAt: Long = 0L

    /**
     * Re-posts itself after each run, giving a check every CHECK_INTERVAL_MS until cleanup removes
     * it; initialize posts the first run.
     */
    private val periodicCheck = object : Runnable {
        override fun run() {
            // Only launches a coroutine, so run returns at once and the re-post below is not
            // delayed by the network call.
            checkForUpdate()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    /**
     * Run an update check on resume, at most once per [RESUME_THROTTLE_MS].
     */
    fun onActivityResumed() {
        // Example: a check at t=0 and a resume at t=30 000 give 30 000 < 60 000, so no check runs.
        val now = System.currentTimeMillis()
        if (now - lastResumeCheckAt < RESUME_THROTTLE_MS) return
        // The timestamp is stored before the check, so a check that is later skipped or fails
        // still counts toward the throttle.
        lastResumeCheckAt = now
        checkForUpdate()
    }

    fun setActivity(activity: Activity) {
        // Replaces only the Activity reference; callbacks and the periodic schedule stay as they
        // were.
        activityRef = WeakReference(activity)
    }

    fun markDismissed(versionCode: Int) {
        // apply writes to disk asynchronously, but later reads through the same preferences object
        // already see the new value.
        context.getSharedPreferences(DISMISS_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(DISMISS_KEY, versionCode)
            .apply()
    }

    fun clearDismissal() {
        context.getSharedPreferences(DISMISS_PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(DISMISS_KEY)
            .apply()
    }

    private fun dismissedVersionCode(): Int {
        // Returns -1 when no dismissal is stored, which never equals a server version code parsed
        // by getInt in practice.
        return context.getSharedPreferences(DISMISS_PREFS, Context.MODE_PRIVATE)
            .getInt(DISMISS_KEY, -1)
    }

    /**
     * Order decides the reason: a non-blank supervisorName wins even while the stage is Active,
     * giving SupervisorSession rather than ActiveCall.
     */
    private fun currentInstallGateReason(): UpdateInstallGateReason {
        val call = CallSessionStore.state.value
        return when {
            call.supervisorName?.isNotBlank() == true -> UpdateInstallGateReason.SupervisorSession
            call.stage == CallWorkspaceStage.Incoming -> UpdateInstallGateReason.IncomingCall
            call.stage == CallWorkspaceStage.Active -> UpdateInstallGateReason.ActiveCall
            call.stage == CallWorkspaceStage.Review -> UpdateInstallGateReason.PostCallReview
            else -> UpdateInstallGateReason.None
        }
    }

    fun isInstallSafeNow(): Boolean = currentInstallGateReason() == UpdateInstallGateReason.None

    /**
     * Does nothing until UpdateStateStore reports a verified checksum; then it marks the install
     * prompt ready or defers it with the current gate reason.
     */
    fun syncPromptState() {
        val gate = currentInstallGateReason()
        val currentState = UpdateStateStore.state.value
        if (!currentState.checksumVerified) return

        if (gate == UpdateInstallGateReason.None) {
            UpdateStateStore.markInstallPromptReady()
        } else {
            UpdateStateStore.defer(gate)
        }
    }

    /**
     * Check for updates on app startup and periodically.
     */
    fun initialize(
        activity: Activity,
        onFound: (UpdateInfo) -> Unit,
        onProgress: (Float, File?) -> Unit
    ) {
        // The reference and callbacks are stored before the first check, because that check reads
        // activityRef and posts to onUpdateFound.
        activityRef = WeakReference(activity)
        onUpdateFound = onFound
        onDownloadProgress = onProgress

        // Initial check
        checkForUpdate()

        // Schedule periodic checks
        handler.postDelayed(periodicCheck, CHECK_INTERVAL_MS)
    }

    /**
     * Run an update check immediately. A forced check runs even without cookies
     * and surfaces failures to the UI.
     */
    fun checkNow(force: Boolean = false) {
        // force=true skips the cookie precondition and posts a failure to UpdateStateStore if the
        // check throws.
        checkForUpdate(force)
    }

    /**
     * Emit `update.download.<outcome>` to Datadog RUM.
     */
    private fun reportDownloadEvent(outcome: String, extra: Map<String, Any> = emptyMap()) {
        // Entries from extra are added after the defaults and replace same-named keys; the version
        // code here is the installed build's, and callers pass the target as target_version_code.
        try {
            val attrs = mutableMapOf<String, Any>(
                "lumina.update.outcome" to outcome,
                "lumina.update.version_code" to BuildConfig.VERSION_CODE
            )
            attrs.putAll(extra)
            GlobalRumMonitor.get().addAction(
                RumActionType.CUSTOM,
                "update.download.$outcome",
                attrs
            )
        } catch (_: Throwable) {
            // RUM failures are ignored.
        }
    }

    /**
     * Emit `update.check.<outcome>` to Datadog RUM.
     */
    private fun reportCheckEvent(outcome: String, extra: Map<String, Any> = emptyMap()) {
        // Same shape as reportDownloadEvent, with the build type added; any Throwable from the RUM
        // call is swallowed so telemetry never breaks a check.
        try {
            val attrs = mutableMapOf<String, Any>(
                "lumina.update.outcome" to outcome,
                "lumina.update.version_code" to BuildConfig.VERSION_CODE,
                "lumina.update.build_type" to BuildConfig.BUILD_TYPE
            )
            attrs.putAll(extra)
            GlobalRumMonitor.get().addAction(
                RumActionType.CUSTOM,
                "update.check.$outcome",
                attrs
            )
        } catch (_: Throwable) {
            // RUM failures are ignored.
        }
    }

    /**
     * Check the update endpoint for a new version.
     */
    private fun checkForUpdate(force: Boolean = false) {
        // Fire-and-forget: returns before the check runs, and duplicate fires are filtered by the
        // in-flight guard in doCheckForUpdate.
        scope.launch {
            doCheckForUpdate(force)
        }
    }

    /**
     * One-shot HTTP POST to /api/mobile/update/check.
     */
    private suspend fun requestUpdateCheck(installId: String): JSONObject {
        val payload = JSONObject()
            .put("installId", installId)
            .put("currentVersionCode", BuildConfig.VERSION_CODE)
        // Any exception from the request propagates to the retry logic in doCheckForUpdateRaw.
        return ApiClient.post("/api/mobile/update/check", payload)
    }

    private suspend fun doCheckForUpdate(force: Boolean) {
        // In-flight guard: drop this fire if a /check is already pending.
        if (checkInFlight) {
            // A dropped fire is not queued; the caller gets no result from it.
            Log.d(TAG, "check already in-flight — skipping duplicate fire")
            reportCheckEvent("skipped_in_flight")
            return
        }
        // Set before the try so the finally clears it on success, exception or cancellation alike.
        checkInFlight = true
        try {
            doCheckForUpdateRaw(force)
        } finally {
            checkInFlight = false
        }
    }

    private suspend fun doCheckForUpdateRaw(force: Boolean) {
        // Keeps the network and preference work off the main thread whatever dispatcher the caller
        // is on.
        withContext(Dispatchers.IO) {
            try {
                // Read once, so the Activity used for registration stays the same for this whole
                // check.
                val activity = activityRef?.get()
                if (activity == null) {
                    Log.w(TAG, "check skipped — no activity ref")
                    reportCheckEvent("skipped_no_activity")
                    return@withContext
                }
                // Automatic checks are skipped until ApiClient has cookies;
                // forced checks proceed regardless.
                if (!force && !ApiClient.hasCookies()) {
                    // Automatic checks stop here without counting as failures.
                    Log.d(TAG, "check skipped — no CF Access cookies yet (current versionCode=${BuildConfig.VERSION_CODE})")
                    reportCheckEvent("skipped_no_cookies")
                    return@withContext
                }
                Log.d(TAG, "checking /api/mobile/update/check (current versionCode=${BuildConfig.VERSION_CODE}, force=$force)")
                // Emitted only after both skip conditions pass, so fired counts exclude skipped
                // checks.
                reportCheckEvent("fired", mapOf("force" to force))

                // A failure inside ensureRegistered is not retried and lands in the outer catch as
                // failed.
                val identity = DeviceIdentityManager.ensureRegistered(activity.applicationContext)
                // Example: status 404 is rethrown to the outer catch; status 429 or a
                // non-ApiException such as a network error waits 1.5 s and retries once, and a
                // second failure also goes to the outer catch.
                val json = try {
                    requestUpdateCheck(identity.installId)
                } catch (error: Exception) {
                    // Any 4xx (other than 429) is permanent — propagate.
                    // Otherwise wait 1500ms and retry once.
                    if (error is ApiException && error.statusCode in 400..499 && error.statusCode != 429) {
                        throw error
                    }
                    Log.d(TAG, "check retry after transient: ${error.message}")
                    delay(1500)
                    requestUpdateCheck(identity.installId)
                }

                // A missing updateAvailable field counts as false, so the response is treated as
                // up to date.
                if (!json.optBoolean("updateAvailable", false)) {
                    val serverVc = json.optInt("versionCode", -1)
                    Log.d(TAG, "App is up to date (server versionCode=$serverVc)")
                    // With no update, the RUM target attribute is set to the installed release's
                    // display version.
                    GlobalRumMonitor.get().addAttribute("lumina.update_target", currentReleaseIdentity().displayVersion)
                    reportCheckEvent("up_to_date", mapOf("server_version_code" to serverVc))
                    return@withContext
                }

                // getInt throws JSONException when versionCode is missing, which reaches the outer
                // catch as failed.
                val remoteVersionCode = json.getInt("versionCode")
                val currentVersionCode = BuildConfig.VERSION_CODE

                Log.d(TAG, "Remote: $remoteVersionCode, Current: $currentVersionCode")

                // Second guard against a server that flags an update without a higher code;
                // example: remote 60 and current 60 report up_to_date_post_parse.
                if (remoteVersionCode <= currentVersionCode) {
                    Log.d(TAG, "App is up to date")
                    reportCheckEvent(
                        "up_to_date_post_parse",
                        mapOf(
                            "remote_version_code" to remoteVersionCode,
                            "current_version_code" to currentVersionCode
                        )
                    )
                    return@withContext
                }

                val forceUpdate = json.optBoolean("forceUpdate", false)

                // Skip a release the operator already dismissed, unless the server
                // flags forceUpdate, which also clears the stored dismissal.
                val previouslyDismissed = dismissedVersionCode()
                // Only an exact match is skipped; example: dismissed 61 suppresses a non-forced
                // 61, but a server offering 62 prompts again.
                if (previouslyDismissed == remoteVersionCode && !forceUpdate) {
                    Log.d(TAG, "Update $remoteVersionCode previously dismissed — skipping prompt")
                    reportCheckEvent(
                        "skipped_user_dismissed",
                        mapOf("target_version_code" to remoteVersionCode)
                    )
                    return@withContext
                }
                if (forceUpdate) {
                    Log.w(TAG, "Server flagged forceUpdate=true — dismissal override in effect")
                    // Clearing here means a later non-forced offer of the same code is not
                    // suppressed by the old dismissal.
                    clearDismissal()
                }

                // Cache the manifest for the download step.
                pendingManifest = json

                // The RUM attributes below are set only once an update will actually be offered.
                val release = releaseIdentityFromJson(json)
                GlobalRumMonitor.get().addAttribute("lumina.update_target", release.displayVersion)
                GlobalRumMonitor.get().addAttribute("lumina.install_id", identity.installId)

                // A missing changelog array yields an empty list and a missing size yields "".
                val info = UpdateInfo(
                    release = release,
                    changelog = json.optJSONArray("changelog")
                        ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                        ?: emptyList(),
                    size = json.optString("size", ""),
                    forceUpdate = forceUpdate
                )

                Log.d(TAG, "Update available: ${info.release.displayVersion} (${info.release.versionCode})")
                // The state store is updated on the IO thread, while onUpdateFound is posted to
                // the main thread.
                UpdateStateStore.markAvailable(info.release.displayVersion, info.release.versionCode)

                handler.post {
                    onUpdateFound?.invoke(info)
                }

                // Emit RUM action event
                try {
                    GlobalRumMonitor.get().addAction(
                        RumActionType.CUSTOM,
                        "update.available",
                        mapOf(
                            "lumina.update.version_name" to info.release.displayVersion,
                            "lumina.update.version_code" to info.release.versionCode
                        )
                    )
                } catch (e: Exception) {
                    // RUM not initialized — fine, non-critical
                }

            } catch (e: Exception) {
                // Catches everything thrown above, including the rethrown 4xx, JSON parse errors
                // and a failed retry.
                Log.w(TAG, "Update check failed: ${e.message}", e)
                reportCheckEvent(
                    "failed",
                    mapOf(
                        "error_class" to e.javaClass.simpleName,
                        "error_message" to (e.message ?: "")
                    )
                )
                // Only surface failures to the user for forced checks;
                // automatic checks fail silently.
                if (force) {
                    // Automatic checks only log and report telemetry here, leaving
                    // UpdateStateStore untouched.
                    handler.post {
                        UpdateStateStore.markCheckFailed(e.message ?: "Network error")
                    }
                }
            }
        }
    }

    /**
     * Start downloading the update APK from the authorized download URL.
     */
    fun startDownload() {
        // In-flight guard: drop a second call while a download is running.
        if (downloadInFlight) {
            // A dropped request is not queued, and the running download keeps its callbacks.
            Log.d(TAG, "startDownload ignored — another download is already running")
            reportDownloadEvent("skipped_already_running")
            return
        }
        // Set before any posting or launching, so a second call that arrives before the coroutine
        // starts is already dropped.
        downloadInFlight = true

        // The UI is reset to 0f at once, before the re-check finishes.
        handler.post {
            onDownloadProgress?.invoke(0f, null)
        }

        // Re-run a forced update check before downloading, then start the download.
        scope.launch {
            try {
                // The forced re-check refreshes pendingManifest before the download reads it. It is
                // cleared first, so a re-check that fails or finds no update leaves nothing to download.
                pendingManifest = null
                // If another check is in flight, this call returns as skipped_in_flight and may
                // leave pendingManifest null, in which case actuallyStartDownload reports
                // failed_no_manifest.
                doCheckForUpdate(force = true)
            } catch (_: Throwable) {
                // Failures are already reported by doCheckForUpdate().
            }
            // Posted whatever the re-check outcome; actuallyStartDownload decides from
            // pendingManifest alone.
            handler.post { actuallyStartDownload() }
        }
    }

    /** Mark a download as complete or failed, allowing the next user-initiated call through. */
    private fun endDownload(success: Boolean) {
        // Only releases the guard; it neither cancels a DownloadManager job nor removes the
        // progress poller.
        downloadInFlight = false
        if (!success) {
            Log.w(TAG, "Download ended with failure")
        }
    }

    private fun actuallyStartDownload() {
        // Copied into a local once, so a periodic check that replaces pendingManifest mid-download
        // does not change this download's URL or checksum.
        val manifest = pendingManifest
        if (manifest == null) {
            Log.e(TAG, "No pending manifest — nothing to download")
            reportDownloadEvent("failed_no_manifest")
            endDownload(success = false)
            handler.post { onDownloadProgress?.invoke(-1f, null) }
            return
        }
        val activity = activityRef?.get() ?: run {
            Log.e(TAG, "startDownload — no activity ref")
            reportDownloadEvent("failed_no_activity")
            endDownload(success = false)
            handler.post { onDownloadProgress?.invoke(-1f, null) }
            return
        }

        val ctx = activity.applicationContext
        // optString returns "" when url is absent, which the blank check below turns into
        // failed_no_url.
        val downloadUrl = manifest.optString("url")

        if (downloadUrl.isBlank()) {
            Log.e(TAG, "No authorized download URL in manifest — token exchange may have failed")
            reportDownloadEvent("failed_no_url")
            endDownload(success = false)
            handler.post { onDownloadProgress?.invoke(-1f, null) }
            return
        }

        // Log URL without its query string, which may carry access tokens
        val sha256 = manifest.optString("sha256", "")
        Log.d(TAG, "Starting download from: ${downloadUrl.substringBefore('?')}")
        reportDownloadEvent(
            "started",
            mapOf("target_version_code" to manifest.optInt("versionCode", -1))
        )

        // Set up download via DownloadManager
        val destFile = File(
            ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "lumina-update.apk"
        )

        // Delete existing file if present
        if (destFile.exists()) destFile.delete()

        // Each early exit above and here follows the same order: telemetry, endDownload, then a
        // posted -1f so the UI leaves its progress state.
        val dm = ctx.getSystemService(DownloadManager::class.java) ?: run {
            Log.e(TAG, "DownloadManager not available")
            reportDownloadEvent("failed_no_download_manager")
            endDownload(success = false)
            handler.post { onDownloadProgress?.invoke(-1f, null) }
            return
        }

        // The destination name matches destFile, so the poller's log and the verifier read the
        // file DownloadManager writes; the description falls back from displayVersion to
        // versionName to "release".
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setTitle("Lumina ERP Update")
            .setDescription("Downloading ${manifest.optString("displayVersion", manifest.optString("versionName", "release"))}...")
            .addRequestHeader("Cache-Control", "no-cache")
            .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, "lumina-update.apk")

        // Resetting the counter gives every enqueued download the full 1200 ticks.
        downloadId = dm.enqueue(request)
        progressPollCount = 0
        Log.d(TAG, "Download enqueued: ID=$downloadId")
        UpdateStateStore.markDownloading(0f)

        // Poll for download progress; the number of polls is capped at MAX_PROGRESS_POLLS.
        val checkProgress = object : Runnable {
            override fun run() {
                // Runs on the main thread; each tick queries DownloadManager by the current
                // downloadId.
                progressPollCount += 1
                // Example: the 1201st tick stops polling and reports failure, but the system
                // download itself is not cancelled.
                if (progressPollCount > MAX_PROGRESS_POLLS) {
                    Log.w(TAG, "Download progress polling exceeded max — stopping")
                    endDownload(success = false)
                    handler.post { onDownloadProgress?.invoke(-1f, null) }
                    return
                }
                try {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = dm.query(query)
                    // An empty cursor means no row for this id, for example after the download was
                    // removed from DownloadManager.
                    if (cursor == null || !cursor.moveToFirst()) {
                        cursor?.close()
                        Log.w(TAG, "Download cursor empty — download may have been cancelled")
                        endDownload(success = false)
                        handler.post { onDownloadProgress?.invoke(-1f, null) }
                        return
                    }

                    val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))

                    // Closed right after reading, before any callback or re-post, so no cursor
                    // outlives a tick.
                    cursor.close()

                    // Total size is -1 until DownloadManager knows it, so progress is skipped
                    // then; example: 1 258 291 of 2 516 582 bytes gives 0.5.
                    if (total > 0) {
                        val progress = downloaded.toFloat() / total.toFloat()
                        UpdateStateStore.markDownloading(progress)
                        handler.post { onDownloadProgress?.invoke(progress, null) }
                    }

                    // Success and failure end polling by not re-posting; every other status, such
                    // as pending, running or paused, re-posts this runnable 500 ms later.
                    when (status) {
                        // Hashing is handed off to the IO scope so the main thread is not blocked
                        // by reading the whole APK.
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            Log.d(TAG, "Download complete: ${destFile.absolutePath} (${destFile.length()} bytes)")
                            // SHA-256 verification
                            verifyAndSignal(destFile, sha256)
                        }
                        DownloadManager.STATUS_FAILED -> {
                            Log.e(TAG, "Download failed")
                            endDownload(success = false)
                            handler.post { onDownloadProgress?.invoke(-1f, null) }
                        }
                        else -> {
                            // Still downloading — check again in 500ms
                            handler.postDelayed(this, 500)
                        }
                    }
                } catch (e: Exception) {
                    // Any query or column error ends the download as failed rather than retrying.
                    Log.e(TAG, "Download progress check failed", e)
                    endDownload(success = false)
                    handler.post { onDownloadProgress?.invoke(-1f, null) }
                }
            }
        }

        // The first poll waits 500 ms after enqueue, and later polls keep the same spacing.
        handler.postDelayed(checkProgress, 500)
    }

    /**
     * Verify the downloaded APK against the expected SHA-256 off the main thread
     * and report the outcome through [onDownloadProgress].
     */
    private fun verifyAndSignal(file: File, expectedSha: String) {
        // A blank expectedSha always fails verification, so a manifest without sha256 never yields
        // an installable file; comparison ignores case, so "AB12" matches "ab12".
        scope.launch {
            val actualSha = try {
                computeSha256(file)
            } catch (e: Exception) {
                Log.e(TAG, "Checksum computation failed", e)
                null
            }
            val verified = actualSha != null && expectedSha.isNotBlank() &&
                actualSha.equals(expectedSha, ignoreCase = true)
            // The guard is released before the outcome is posted, so a new download can start as
            // soon as the UI hears the result.
            endDownload(success = verified)
            if (verified) {
                handler.post { onDownloadProgress?.invoke(1f, file) }
            } else {
                Log.e(TAG, "Checksum verification failed — discarding download")
                // The unverified file is deleted before -1f is posted, so no caller receives it.
                file.delete()
                handler.post { onDownloadProgress?.invoke(-1f, null) }
            }
        }
    }

    /** Lowercase hex SHA-256 of the file contents. */
    private fun computeSha256(file: File): String {
        // Reads in 8 KB chunks, so memory stays fixed however large the APK is.
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, negative bytes included, giving 64
        // characters for the 32-byte digest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Clean up handler callbacks and coroutine scope.
     */
    fun cleanup() {
        // Removes every pending runnable and message on the handler, including periodicCheck, the
        // progress poller and posted callbacks.
        handler.removeCallbacksAndMessages(null)
        scope.coroutineContext[Job]?.cancel()
    }

    /**
     * Launch the Android package installer for the downloaded APK.
     */
    fun launchInstaller(context: Context, file: File) {
        // The call-workflow gate is checked before permissions, so a blocked install is recorded
        // as deferred with its reason instead of opening settings.
        val installGateReason = currentInstallGateReason()
        if (installGateReason != UpdateInstallGateReason.None) {
            Log.d(TAG, "Deferring installer launch because call workflow is active: $installGateReason")
            UpdateStateStore.defer(installGateReason)
            return
        }

        // Check if we can install from unknown sources
        val pm = context.packageManager
        // Without install permission, only the settings screen opens and the method returns; the
        // caller must call launchInstaller again afterwards.
        if (!pm.canRequestPackageInstalls()) {
            Log.d(TAG, "Requesting install permission from unknown sources")
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            return
        }

        // getUriForFile throws IllegalArgumentException when no FileProvider with this authority
        // covers the file's directory.
        val fileUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, "application/vnd.android.package-archive")
            // Read permission lets the installer open the content URI; NEW_TASK is needed because
            // context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        Log.d(TAG, "Launching installer for: ${file.absolutePath}")
        // The prompt is marked ready before startActivity, so the state store already reflects the
        // prompt if launching the installer throws.
        UpdateStateStore.markInstallPromptReady()
        context.startActivity(intent)
    }
}
