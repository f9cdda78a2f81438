/*
 * Central client for the admin API. Each public verb switches to Dispatchers.IO and runs a
 * per-verb request object. That object opens its connection through getConnection and reports back
 * through recordRequest and the RUM helpers. It signals session trouble with fireSessionExpired or
 * ApiException(401). When allowSessionRefresh is set, get and put catch that 401 once, fire the
 * refresh callback, wait in awaitCookieRefresh and retry without refresh. getCached puts
 * ResponseCache in front of get and refreshes in the background through refreshScope.
 */
package com.vallania.admin

import android.util.Log
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumErrorSource
import com.datadog.android.rum.RumResourceKind
import com.datadog.android.rum.RumResourceMethod
import com.vallania.admin.auth.StytchAuthClient
import com.vallania.admin.auth.StytchSession
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps each index from 0 until length() through getJSONObject, so an empty array gives an empty
 * list and an element that is not an object makes getJSONObject throw.
 */
fun JSONArray.toObjectList(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

object ApiClient {
    private const val TAG = "Lumina/API"

    /** Admin API origin; the system property "lumina.api.base_url" points it elsewhere (tests: a local server). */
    internal val baseUrl get() = System.getProperty("lumina.api.base_url") ?: "https://admin.example"

    // ── Session event callbacks ──
    var onSessionExpired: (() -> Unit)? = null
    /**
     * Fired through fireRefreshSession when get or put catch a 401 and may refresh;
     * onSessionExpired is fired from request objects when the caller has not allowed a refresh.
     */
    var onRefreshSession: (() -> Unit)? = null
    /**
     * Holds the time of the last callback that was delivered; a call within 1500 ms of it is
     * dropped, and the starting value of 0 lets the first call through.
     */
    @Volatile private var lastSessionExpiredMs = 0L
    @Volatile private var lastRefreshSessionMs = 0L
    private const val SESSION_CALLBACK_DEBOUNCE_MS = 1500L

    internal fun fireSessionExpired() {
        val now = System.currentTimeMillis()
        // Example: with the last delivery at 10_000 ms, a call at 11_200 ms gives 1200 < 1500 and
        // returns, while a call at 11_600 ms passes and moves the mark.
        if (now - lastSessionExpiredMs < SESSION_CALLBACK_DEBOUNCE_MS) return
        lastSessionExpiredMs = now
        onSessionExpired?.invoke()
    }
    internal fun fireRefreshSession() {
        val now = System.currentTimeMillis()
        if (now - lastRefreshSessionMs < SESSION_CALLBACK_DEBOUNCE_MS) return
        lastRefreshSessionMs = now
        onRefreshSession?.invoke()
    }

    // ── Scoped coroutine scope for background refreshes ──
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Request logging ──
    data class RequestLog(
        val method: String, val path: String, val statusCode: Int,
        val durationMs: Long, val responseSize: Int,
        val timestamp: Long = System.currentTimeMillis(),
        /** Why a failed request failed; null for a request that got its answer. */
        val errorMessage: String? = null
    )

    /**
     * The history keeps only the most recent 20 requests; the deque is created with room for 21.
     */
    private const val MAX_LOG_SIZE = 20
    private val _requestLog = ArrayDeque<RequestLog>(21)
    /**
     * Both getters copy the deque under its own lock, so callers iterate a snapshot while requests
     * keep recording.
     */
    val requestLog: List<RequestLog> get() = synchronized(_requestLog) { _requestLog.toList() }
    val requestHistory: List<RequestLog> get() = synchronized(_requestLog) { _requestLog.toList() }
    fun clearRequestLog() = synchronized(_requestLog) { _requestLog.clear() }

    // ── Statistics ──
    val averageResponseTimeMs: Long get() = if (totalRequests > 0) totalDurationMs / totalRequests else 0

    /**
     * Mixes the recent log of up to 20 entries with lifetime counters. errorCount is
     * totalFailures, while recentErrorCount counts log entries outside 200..399, status 0
     * included. For the cache ratio, 3 hits and 1 miss give 0.75, and the ratio is 0.0 before any
     * lookup.
     */
    fun getStats(): Map<String, Any> {
        val log = requestLog
        // An empty log gives no slowest entry, reported as path "" and 0 ms.
        val slowest = log.maxByOrNull { it.durationMs }
        val errors = log.count { it.statusCode !in 200..399 }
        val cacheHits = ResponseCache.hits
        val cacheMisses = ResponseCache.misses
        val cacheTotal = cacheHits + cacheMisses
        return mapOf(
            "totalRequests" to totalRequests,
            "errorCount" to totalFailures,
            "recentErrorCount" to errors,
            "averageResponseTimeMs" to averageResponseTimeMs,
            "slowestEndpoint" to (slowest?.path ?: ""),
            "slowestTimeMs" to (slowest?.durationMs ?: 0L),
            "cacheHitRatio" to if (cacheTotal > 0) cacheHits.toDouble() / cacheTotal else 0.0,
            "cacheHits" to cacheHits,
            "cacheMisses" to cacheMisses,
            "recentRequestCount" to log.size
        )
    }

    /**
     * These counters are written only by recordRequest; averageResponseTimeMs divides them, so 3
     * requests totalling 900 ms give 300, and it gives 0 before the first request.
     */
    @Volatile var totalRequests = 0L
        private set
    @Volatile var totalFailures = 0L
        private set
    @Volatile var totalDurationMs = 0L
        private set

    /**
     * Request objects call this after successes and after failures. When 20 entries are held, the
     * oldest is removed before the new one is added. Any status outside 200..399, including 0,
     * counts as a failure, and a request over 5000 ms is logged as slow.
     */
    internal fun recordRequest(method: String, path: String, statusCode: Int, durationMs: Long, responseSize: Int, errorMessage: String? = null) {
        synchronized(_requestLog) {
            if (_requestLog.size >= MAX_LOG_SIZE) _requestLog.removeFirst()
            _requestLog.addLast(RequestLog(method, path, statusCode, durationMs, responseSize, errorMessage = errorMessage))
        }
        totalRequests++
        totalDurationMs += durationMs
        if (statusCode !in 200..399) totalFailures++
        if (durationMs > 5000) Log.w(TAG, "SLOW REQUEST: $method $path took ${durationMs}ms")
    }

    // ── Datadog RUM ──

    private fun resourceAttributes(
        path: String,
        statusCode: Int? = null,
        durationMs: Long? = null
    ): Map<String, Any> {
        // Only the values that are passed get added, so the error variant leaves out the status
        // code.
        val attrs = mutableMapOf<String, Any>("resource.path" to path)
        statusCode?.let { attrs["resource.status_code"] = it }
        durationMs?.let { attrs["resource.duration_ms"] = it }
        return attrs
    }

    /**
     * Case is ignored, so "put" maps to PUT; any verb not listed is reported to RUM as GET.
     */
    private fun parseMethod(method: String): RumResourceMethod =
        when (method.uppercase()) {
            "POST" -> RumResourceMethod.POST
            "PUT" -> RumResourceMethod.PUT
            "DELETE" -> RumResourceMethod.DELETE
            else -> RumResourceMethod.GET
        }

    /**
     * The key opens a RUM resource that stopRumResource or stopRumResourceWithError must later
     * close with the same key; ApiPutRequest builds it from the verb, the path and
     * System.nanoTime().
     */
    internal fun startRumResource(resourceKey: String, method: String, url: String) {
        GlobalRumMonitor.get().startResource(
            key = resourceKey,
            method = parseMethod(method),
            url = url,
            attributes = mapOf("resource.kind" to "http")
        )
    }

    internal fun stopRumResource(
        resourceKey: String,
        path: String,
        statusCode: Int,
        durationMs: Long
    ) {
        GlobalRumMonitor.get().stopResource(
            key = resourceKey,
            statusCode = statusCode,
            size = null,
            kind = RumResourceKind.NATIVE,
            attributes = resourceAttributes(path, statusCode, durationMs)
        )
    }

    internal fun stopRumResourceWithError(
        resourceKey: String,
        path: String,
        throwable: Throwable,
        durationMs: Long
    ) {
        GlobalRumMonitor.get().stopResourceWithError(
            key = resourceKey,
            statusCode = null,
            message = throwable.message ?: "Network error",
            source = RumErrorSource.NETWORK,
            throwable = throwable,
            attributes = resourceAttributes(path, durationMs = durationMs)
        )
    }

    /**
     * Adds a separate RUM error event, tagged only with the path, next to the resource stopped
     * with an error.
     */
    internal fun addRumError(path: String, throwable: Throwable) {
        GlobalRumMonitor.get().addError(
            message = throwable.message ?: "API request failed",
            source = RumErrorSource.SOURCE,
            throwable = throwable,
            attributes = mapOf("resource.path" to path)
        )
    }

    // ── Connection / auth helpers ──────────────────────────────────────

    private fun authInfo(): String {
        // Describes the token only by its length, so a 600-character JWT appears in logs as
        // "bearer(600)".
        val jwt = StytchSession.jwt(LuminaApp.getInstance())
        return if (jwt == null) "none" else "bearer(${jwt.length})"
    }

    /**
     * Uses a 10 s connect timeout and a 15 s read timeout. Redirects are not followed, so request
     * objects see 3xx codes themselves and treat them as a lost session. The caller still writes
     * any body and reads responseCode.
     */
    internal suspend fun getConnection(url: String, method: String = "GET"): HttpURLConnection {
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = method
        con.connectTimeout = 10_000
        con.readTimeout = 15_000
        con.instanceFollowRedirects = false
        // Prefer a freshly refreshed Stytch JWT and fall back to the cached one.
        val ctx = LuminaApp.getInstance()
        // When ensureFreshJwt yields null, the stored session token is used; with neither, the
        // request goes out with no Authorization header.
        val jwt = StytchAuthClient.ensureFreshJwt(ctx) ?: StytchSession.jwt(ctx)
        if (!jwt.isNullOrBlank()) con.setRequestProperty("Authorization", "Bearer $jwt")
        con.setRequestProperty("Accept", "application/json")
        return con
    }

    /**
     * Ignores url and returns the token-length text that request objects put in their log lines.
     */
    internal fun cookieInfo(url: String): String = authInfo()

    internal fun saveCookies(con: HttpURLConnection, url: String) {
        // no-op: auth is sent as a Bearer token
    }

    /**
     * Example: 2048 gives "2.0KB", while 1023 gives "1023B".
     */
    internal fun fmtSize(bytes: Int): String = if (bytes >= 1024) "%.1fKB".format(bytes / 1024f) else "${bytes}B"

    // ── HTTP verbs ─────────────────────────────────────────────────────

    suspend fun get(path: String, allowSessionRefresh: Boolean = false): JSONObject = try {
        withContext(Dispatchers.IO, ApiGetRequest(path, allowSessionRefresh))
    } catch (e: ApiException) {
        // The request reports an expired session as 401 and leaves the one refresh to this caller;
        // the retry passes allowSessionRefresh = false, so a second expiry fires the callback and throws.
        if (e.statusCode != 401 || !allowSessionRefresh) throw e
        // The callback is debounced, so several requests failing together trigger one refresh,
        // while each caller still waits and retries on its own.
        fireRefreshSession()
        // awaitCookieRefresh returns after at most 8 s even without a session, so the retry can
        // fail again, and that 401 is then rethrown.
        awaitCookieRefresh()
        get(path, allowSessionRefresh = false)
    }

    /**
     * Unlike get, getArray has no refresh-and-retry step.
     */
    suspend fun getArray(path: String): JSONArray = withContext(Dispatchers.IO, ApiGetArrayRequest(path))

    suspend fun post(path: String, body: JSONObject? = null, allowSessionRefresh: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            // post never refreshes by itself; it passes allowSessionRefresh and isRetry = false
            // through postInternal to ApiPostRequest.
            postInternal(path, body, allowSessionRefresh, isRetry = false)
        }

    internal suspend fun postInternal(
        path: String,
        body: JSONObject?,
        allowSessionRefresh: Boolean,
        isRetry: Boolean
    ): JSONObject = withContext(Dispatchers.IO, ApiPostRequest(path, body, allowSessionRefresh, isRetry))

    suspend fun postSse(path: String, body: JSONObject, onEvent: suspend (SseEvent) -> Unit) {
        withContext(Dispatchers.IO) { postSseStream(path, body, onEvent) }
    }

    suspend fun put(path: String, body: JSONObject?, allowSessionRefresh: Boolean = false): JSONObject = try {
        // A null body is sent as an empty JSON object, {}.
        withContext(Dispatchers.IO, ApiPutRequest(path, body ?: JSONObject(), allowSessionRefresh))
    } catch (e: ApiException) {
        if (e.statusCode != 401 || !allowSessionRefresh) throw e
        fireRefreshSession()
        awaitCookieRefresh()
        put(path, body, allowSessionRefresh = false)
    }

    /**
     * delete has no refresh-and-retry step.
     */
    suspend fun delete(path: String): JSONObject = withContext(Dispatchers.IO, ApiDeleteRequest(path))

    // ── Cached GET with stale-while-revalidate ──────────────────────────

    suspend fun getCached(path: String, maxAge: Long = 300_000L): Pair<JSONObject, Long> {
        // The path alone is the key, so a path that differs only in its query string is a separate
        // entry, and invalidation must use the exact same string.
        val cacheKey = path

        // 1. Try cache first
        val cached = ResponseCache.get(cacheKey, maxAge)
        if (cached != null) {
            // Fresh cache hit — still kick off background refresh
            val cachedAt = ResponseCache.getTimestamp(cacheKey)
            // Each hit launches its own refresh; the SupervisorJob keeps one failed refresh from
            // cancelling the others.
            refreshScope.launch(block = ApiCacheRefresh(path, cacheKey))
            // The cached text is parsed again and returned with the timestamp stored for it.
            return JSONObject(cached) to cachedAt
        }

        // 2. Cache miss — fetch from network
        try {
            // get is called without allowSessionRefresh, so a 401 here is not retried and falls
            // through to the stale-cache path.
            val json = get(path)
            ResponseCache.put(cacheKey, json.toString())
            return json to 0L // lastUpdatedMs = 0 means "fresh, not stale"
        } catch (e: Exception) {
            // 3. Network failed — try stale cache (offline resilience)
            val stale = ResponseCache.getStale(cacheKey)
            if (stale != null) {
                // Example: data stored at 1_000 and read at 61_000 logs an age of 60000 ms and
                // returns that stored timestamp.
                Log.d(TAG, "Serving stale cache for $path (age: ${System.currentTimeMillis() - stale.timestamp}ms)")
                return JSONObject(stale.data) to stale.timestamp
            }
            // With no stale copy, the original failure reaches the caller unchanged.
            throw e
        }
    }

    // ── Query string ─────────────────────────────────────────────────────

    fun queryString(params: Map<String, String?>): String {
        // Null values are dropped, so {a=1, b=null} gives "?a=1", and an empty or all-null map
        // gives "". URLEncoder uses form encoding, so a space becomes "+".
        val filtered = params.entries.filter { it.value != null }
        if (filtered.isEmpty()) return ""
        return "?" + filtered.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value ?: "", "UTF-8")
        }
    }

    // ── Cache invalidation ──────────────────────────────────────────────

    fun invalidateCache(vararg paths: String) {
        for (path in paths) ResponseCache.invalidate(path)
    }

    fun invalidateCachePrefix(prefix: String) {
        ResponseCache.invalidatePrefix(prefix)
    }

    // ── Background refresh lifecycle ─────────────────────────────────────

    fun cancelBackgroundRefreshes() {
        // cancelChildren stops the refreshes that are running but leaves the scope's job active,
        // so later getCached calls can still launch new ones.
        refreshScope.coroutineContext.cancelChildren()
    }

    // ── Cookie check ─────────────────────────────────────────────────────

    fun hasCookies() = StytchSession.hasSession(LuminaApp.getInstance())

    // ── Wait for session ─────────────────────────────────────────────────
    // Poll until the user is signed in AND we can produce a valid Bearer JWT,
    // up to 8s.

    internal suspend fun awaitCookieRefresh() {
        // Checks every 500 ms for at most 16 rounds; the first check comes after the first delay,
        // so even a ready session costs 500 ms.
        var waited = 0L
        while (waited < 8000) {
            kotlinx.coroutines.delay(500)
            waited += 500
            // We have something we can send iff signed in AND a JWT is obtainable.
            if (StytchSession.hasSession(LuminaApp.getInstance())) {
                val ctx = LuminaApp.getInstance()
                // Returns as soon as a token can be obtained; otherwise the loop goes on until the
                // 8000 ms limit.
                if (StytchAuthClient.ensureFreshJwt(ctx) != null) return
            }
        }
        // No session within 8s — return and let the caller proceed
    }

    // ── Server-sent events ───────────────────────────────────────────────
    data class SseEvent(val event: String, val data: String)

}
