package com.vallania.admin

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Two-tier response cache: L1 in-memory map + L2 SharedPreferences on-disk.
 *
 * The disk tier survives process death, so a previously fetched response can
 * still be served when the network call fails.
 *
 * The in-memory [memoryCache] is a plain, unsynchronised map.
 */
object ResponseCache {

    // ── L1: in-memory cache ──────────────────────────────────────────────
    private val memoryCache = LinkedHashMap<String, CachedResponse>()

    private const val TAG = "Lumina/Cache"
    private const val PREFS_NAME = "lumina_api_cache"
    private const val TIMESTAMP_SUFFIX = "__ts"

    /** SharedPreferences for L2 disk cache. Initialised via [init]. */
    private var prefs: SharedPreferences? = null

    /** Observability counters — incremented on get/getStale. */
    @Volatile var hits: Long = 0; private set
    @Volatile var misses: Long = 0; private set
    @Volatile var staleCount: Long = 0; private set

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun fmtAge(ageMs: Long): String = when {
        // Ages are truncated, not rounded: 59,999 ms shows as "59s" and 3,599,999 ms as "59m".
        ageMs < 60_000L -> "${ageMs / 1000}s"
        ageMs < 3_600_000L -> "${ageMs / 60_000}m"
        else -> "${ageMs / 3_600_000}h"
    }

    /**
     * Get cached response if it exists and is within [maxAge] ms.
     * Returns null if no fresh cache entry — caller should hit network.
     */
    fun get(key: String, maxAge: Long): String? {
        val now = System.currentTimeMillis()

        // ── L1 check ──
        val cached = memoryCache[key]
        // Freshness is a strict comparison: an entry exactly maxAge ms old is a miss, and a maxAge
        // of zero or less always misses.
        if (cached != null && (now - cached.timestamp) < maxAge) {
            Log.d(TAG, "HIT $key (age: ${fmtAge(now - cached.timestamp)}, L1)")
            hits++
            return cached.data
        }

        // ── L2 check (survives process death) ──
        val diskData = prefs?.getString(key, null)
        val diskTs = prefs?.getLong("$key$TIMESTAMP_SUFFIX", 0L) ?: 0L
        // A zero timestamp is read as never stored, so data without its "__ts" entry is never
        // served from disk.
        if (diskData != null && diskTs > 0 && (now - diskTs) < maxAge) {
            // Promote to L1
            memoryCache[key] = CachedResponse(diskData, diskTs)
            Log.d(TAG, "HIT $key (age: ${fmtAge(now - diskTs)}, L2→L1)")
            hits++
            return diskData
        }

        Log.d(TAG, "MISS $key")
        misses++
        return null
    }

    /**
     * Get any cached response regardless of age — used as fallback when the
     * network call fails. Returns null only if the key has never been seen before.
     */
    fun getStale(key: String): CachedResponse? {
        val now = System.currentTimeMillis()
        // L1
        memoryCache[key]?.let { cached ->
            Log.d(TAG, "STALE $key (age: ${fmtAge(now - cached.timestamp)}, network failed)")
            staleCount++
            return cached
        }
        // L2 fallback
        val diskData = prefs?.getString(key, null)
        val diskTs = prefs?.getLong("$key$TIMESTAMP_SUFFIX", 0L) ?: 0L
        // A stale entry needs only its data and a positive timestamp, so any age is accepted here.
        if (diskData != null && diskTs > 0) {
            val cached = CachedResponse(diskData, diskTs)
            memoryCache[key] = cached  // promote to L1
            Log.d(TAG, "STALE $key (age: ${fmtAge(now - diskTs)}, network failed, L2)")
            staleCount++
            return cached
        }
        // A stale miss does not add to misses or staleCount.
        Log.d(TAG, "STALE MISS $key (no fallback)")
        return null
    }

    fun put(key: String, data: String) {
        val timestamp = System.currentTimeMillis()
        // L1
        memoryCache[key] = CachedResponse(data, timestamp)
        // L2 — persist for process-death survival
        try {
            // apply() writes to disk asynchronously, so a failed write is not reported here; the
            // catch only covers errors thrown while building the edit.
            prefs?.edit()
                ?.putString(key, data)
                ?.putLong("$key$TIMESTAMP_SUFFIX", timestamp)
                ?.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist cache for $key", e)
        }
    }

    /** Get the timestamp of the last fetch for a cache key, or 0 if unknown. */
    fun getTimestamp(key: String): Long {
        // The in-memory timestamp wins; the disk value is read only when the key is not in memory,
        // and 0 means unknown.
        return memoryCache[key]?.timestamp ?: prefs?.getLong("$key$TIMESTAMP_SUFFIX", 0L) ?: 0L
    }

    fun clear() {
        memoryCache.clear()
        // This empties the whole preference file, not just cache entries written by put.
        try { prefs?.edit()?.clear()?.apply() } catch (e: Exception) {
            Log.w(TAG, "Failed to clear cache", e)
        }
    }

    fun invalidate(key: String) {
        memoryCache.remove(key)
        try {
            prefs?.edit()?.remove(key)?.remove("$key$TIMESTAMP_SUFFIX")?.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to invalidate cache for $key", e)
        }
    }

    /** Invalidate all cache keys matching a prefix. */
    fun invalidatePrefix(prefix: String) {
        // L1
        val memKeys = memoryCache.keys.filter { it.startsWith(prefix) }
        for (k in memKeys) memoryCache.remove(k)
        // L2
        try {
            // With no prefs set up, only the in-memory entries are removed.
            val editor = prefs?.edit() ?: return
            val allKeys = prefs?.all?.keys?.filter {
                // A timestamp key is the data key plus "__ts", so it already starts with the
                // prefix; this second test matches only those same keys.
                it.startsWith(prefix) || it.startsWith("$prefix$TIMESTAMP_SUFFIX")
            } ?: emptyList()
            for (k in allKeys) editor.remove(k)
            editor.apply()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to invalidate cache prefix $prefix", e)
        }
    }

    /** Approximate total byte size of the L1 in-memory cache. */
    val estimatedSizeBytes: Long get() = memoryCache.values.sumOf { it.data.length * 2L }

    /** Number of entries in the L1 in-memory cache. */
    val entryCount: Int get() = memoryCache.size

    data class CachedResponse(val data: String, val timestamp: Long)
}
