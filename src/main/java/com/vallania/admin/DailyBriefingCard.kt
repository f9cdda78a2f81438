/*
 * Shows a dismissible daily briefing card and builds its text from the user's own records. On
 * first composition the card uses a SharedPreferences cache kept for the current yyyy-MM-dd day
 * string. If there is no usable cache, fetchAndGenerateBriefing runs four owner-filtered counts in
 * parallel and turns them into an AI chat prompt, falling back to a locally built list when no
 * text comes back. The card stores each new result under today's date and shows a loading, error
 * or bullet-list state. Tapping Dismiss writes today's date, which hides the card for the rest of
 * that day.
 */
package com.vallania.admin

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private const val TAG = "DailyBriefing"
/**
 * A single preferences file holds the dismissal day, the cached text and that text's day, and all
 * three are compared against the same day string.
 */
private const val PREFS_NAME = "lumina_briefing"
private const val KEY_DISMISSED_DATE = "dismissed_date"
private const val KEY_CACHED_BRIEFING = "cached_briefing"
private const val KEY_CACHED_DATE = "cached_date"

@Composable
fun DailyBriefingCard(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val prefs: SharedPreferences = remember {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    // The day string is computed once while the card stays composed, so if the card is still on
    // screen after midnight it keeps the earlier day for its cache and dismiss checks.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }

    // Check if already dismissed today
    val dismissedDate = prefs.getString(KEY_DISMISSED_DATE, "") ?: ""
    // The preference read above runs on every recomposition, but only its first result seeds this
    // state, and after that only the Dismiss button changes it.
    var dismissed by remember { mutableStateOf(dismissedDate == today) }

    var briefingText by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var isExpanded by remember { mutableStateOf(true) }
    var hasError by remember { mutableStateOf(false) }

    // Keyed on Unit, this effect runs once each time the card enters composition, so there is
    // exactly one cache check or network fetch per entry.
    LaunchedEffect(Unit) {
        if (dismissed) return@LaunchedEffect

        // Check cache
        val cachedDate = prefs.getString(KEY_CACHED_DATE, "") ?: ""
        val cached = prefs.getString(KEY_CACHED_BRIEFING, "") ?: ""
        // The cache counts only when it was written for today and is non-empty, so an empty stored
        // briefing leads to a fresh fetch.
        if (cachedDate == today && cached.isNotEmpty()) {
            briefingText = cached
            return@LaunchedEffect
        }

        // Setting loading before the suspend call lets the card get past the nothing-to-show early
        // return below and display its spinner right away.
        isLoading = true
        try {
            // Suspends in the composition's coroutine, so leaving composition cancels the effect
            // part way through.
            val result = fetchAndGenerateBriefing()
            briefingText = result
            // Cache the result
            prefs.edit()
                .putString(KEY_CACHED_BRIEFING, result)
                .putString(KEY_CACHED_DATE, today)
                .apply()
        } catch (e: Exception) {
            // Any exception thrown by the counts or the AI call ends up here, and nothing in this
            // function starts the fetch again.
            Log.w(TAG, "Failed to generate briefing", e)
            hasError = true
        } finally {
            // Runs on success and on failure, so the spinner never stays up after the fetch ends.
            isLoading = false
        }
    }

    // Returning before the card is drawn removes it at once when Dismiss flips the state during
    // recomposition.
    if (dismissed) return

    // Spring entrance animation
    val enterProgress = remember { Animatable(0f) }
    // A spring with damping below 1 can pass its target slightly, which is why both derived values
    // clamp progress to the 0..1 range.
    LaunchedEffect(Unit) {
        enterProgress.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 200f))
    }

    val alpha = enterProgress.value.coerceIn(0f, 1f)
    // Moves the card from 60 px above its place down to its resting spot, for example progress 0.5
    // gives -30 px and progress 1 gives 0.
    val offsetY = (1f - enterProgress.value.coerceIn(0f, 1f)) * -60f

    // Nothing to show yet: no text, not loading and no error
    if (briefingText == null && !isLoading && !hasError) return

    // Alpha and offset are read during composition, so every animation frame recomposes this
    // function and passes fresh values into the graphics layer.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .graphicsLayer {
                this.alpha = alpha
                translationY = offsetY
            }
    ) {
        // Gradient background and border
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Lumina.bgSurface2.copy(alpha = 0.88f),
                            Lumina.glassFallback
                        )
                    )
                )
                .border(
                    width = 1.dp,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.10f),
                            Color.White.copy(alpha = 0.04f)
                        )
                    ),
                    shape = RoundedCornerShape(20.dp)
                )
                // Gradient accent line at top
                .drawWithContent {
                    // Draw content first, then the overlays on top of it
                    drawContent()
                    // Draw gradient line at top
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(Lumina.blue, Lumina.violet)
                        ),
                        topLeft = Offset.Zero,
                        size = Size(size.width, 3.dp.toPx())
                    )
                    // Subtle glass reflection
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.05f),
                                Color.Transparent
                            ),
                            startY = 3.dp.toPx(),
                            endY = size.height * 0.3f
                        ),
                        topLeft = Offset(0f, 3.dp.toPx()),
                        size = Size(size.width, size.height * 0.3f)
                    )
                }
        ) {
            // Stacks the header above the collapsible body, and the header is always visible even
            // when the body is collapsed.
            Column(modifier = Modifier.padding(16.dp)) {
                // Header row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { isExpanded = !isExpanded },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Lumina.violet
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Uses the device's local hour, read once while the card stays composed: 0 to
                    // 11 gives morning, 12 to 16 gives afternoon and 17 to 23 gives evening, so
                    // hour 16 is afternoon and hour 17 is evening.
                    val greeting = remember {
                        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                        when (hour) {
                            in 0..11 -> "Good morning"
                            in 12..16 -> "Good afternoon"
                            else -> "Good evening"
                        }
                    }
                    Text(
                        "$greeting — Today's Briefing",
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The arrow and its content description follow the same flag that the header
                    // click toggles.
                    Icon(
                        if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = if (isExpanded) "Collapse" else "Expand",
                        modifier = Modifier.size(20.dp),
                        tint = Color.White.copy(alpha = 0.4f)
                    )
                }

                // Collapsing hides the Dismiss button together with the text, so the card can only
                // be dismissed while it is expanded.
                AnimatedVisibility(
                    visible = isExpanded,
                    enter = expandVertically(animationSpec = tween(300)) + fadeIn(animationSpec = tween(300)),
                    exit = shrinkVertically(animationSpec = tween(200)) + fadeOut(animationSpec = tween(200))
                ) {
                    Column {
                        Spacer(modifier = Modifier.height(12.dp))

                        // Loading takes precedence over error, and error over text, so text
                        // appears only after a fetch succeeds or a cache hit.
                        if (isLoading) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = Lumina.blue,
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(10.dp))
                                Text(
                                    "Preparing your briefing...",
                                    color = Color.White.copy(alpha = 0.5f),
                                    fontSize = 13.sp
                                )
                            }
                        } else if (hasError) {
                            Text(
                                "Could not load today's briefing. Pull to refresh.",
                                color = Lumina.red.copy(alpha = 0.7f),
                                fontSize = 13.sp
                            )
                        } else {
                            // Render bullet points
                            val lines = (briefingText ?: "")
                                .split("\n")
                                .map { it.trim() }
                                .filter { it.isNotEmpty() }

                            // Each line has already been trimmed and blank lines dropped, and the
                            // model is asked for dash-prefixed lines that this loop turns into
                            // bullets.
                            lines.forEach { line ->
                                val bullet = line.removePrefix("-").removePrefix("*").removePrefix("•").trim()
                                // A line made only of a marker, such as "-", becomes empty after
                                // stripping and produces no row.
                                if (bullet.isNotEmpty()) {
                                    Row(
                                        modifier = Modifier.padding(vertical = 3.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text(
                                            "•",
                                            color = Lumina.blue,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            bullet,
                                            color = Color.White.copy(alpha = 0.8f),
                                            fontSize = 13.sp,
                                            lineHeight = 18.sp
                                        )
                                    }
                                }
                            }
                        }

                        // Dismiss button
                        Spacer(modifier = Modifier.height(12.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The date is saved with apply() and the state is flipped in the same
                            // click, so the card disappears now and stays hidden on any later
                            // composition that day, while the cached text is kept.
                            TextButton(
                                onClick = {
                                    prefs.edit().putString(KEY_DISMISSED_DATE, today).apply()
                                    dismissed = true
                                },
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                            ) {
                                Text(
                                    "Dismiss",
                                    color = Color.White.copy(alpha = 0.4f),
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches CRM data in parallel and generates a briefing text via the unified AI chat endpoint.
 */
private suspend fun fetchAndGenerateBriefing(): String = coroutineScope {
    // Parallel fetches
    val activitiesDeferred = async(Dispatchers.IO) {
        // Without an owner id the elvis yields 0, so the prompt is still built with a zero for
        // this count.
        AuthManager.getOwnerId()?.let { ownerId ->
            val filters = org.postgrest.query.filter.FilterOperation.eq("owner", ownerId)
            val all = SupabaseClient.snapshotList(table = "activities", ttlMs = 0L, filters = listOf(filters))
            val todayStart = BriefingContextBuilder.todayStartMillis()
            val todayEnd = BriefingContextBuilder.todayEndMillis()
            // Rows are read with optString, so a missing or non-numeric due_date becomes 0 and is
            // counted only if 0 falls within today's inclusive millisecond bounds.
            all.count { (it.optString("due_date").toLongOrNull() ?: 0L) in todayStart..todayEnd }
        } ?: 0
    }

    val leadsDeferred = async(Dispatchers.IO) {
        AuthManager.getOwnerId()?.let { ownerId ->
            val filters = org.postgrest.query.filter.FilterOperation.eq("owner", ownerId)
            val all = SupabaseClient.snapshotList(table = "leads", ttlMs = 0L, filters = listOf(filters))
            // The cutoff is in seconds, 24 hours before now, so modified_at is compared as epoch
            // seconds; for example now = 200,000 s gives a cutoff of 113,600 and counts only
            // values above it.
            val cutoff = (System.currentTimeMillis() / 1000) - (24 * 3600)
            all.count { (it.optString("modified_at").toLongOrNull() ?: 0L) > cutoff }
        } ?: 0
    }

    val callsDeferred = async(Dispatchers.IO) {
        AuthManager.getOwnerId()?.let { ownerId ->
            val filters = org.postgrest.query.filter.FilterOperation.eq("owner", ownerId)
            val all = SupabaseClient.snapshotList(table = "communication_logs", ttlMs = 0L, filters = listOf(filters))
            val yesterdayStart = BriefingContextBuilder.yesterdayStartMillis()
            // Ending one millisecond before today starts keeps the inclusive range covering
            // yesterday without overlapping today.
            val yesterdayEnd = BriefingContextBuilder.todayStartMillis() - 1
            all.count { log ->
                val type = log.optString("type", "").lowercase()
                if (type != "call") return@count false
                // Unlike the other counts, a missing or unparsable timestamp excludes the row
                // instead of becoming 0.
                val ts = log.optString("timestamp").toLongOrNull() ?: return@count false
                ts in yesterdayStart..yesterdayEnd
            }
        } ?: 0
    }

    val unreadDeferred = async(Dispatchers.IO) {
        AuthManager.getOwnerId()?.let { getUnreadCount(it) } ?: 0
    }

    // All four jobs are already running, so the awaits take roughly as long as the slowest one,
    // and if any job throws, coroutineScope cancels the rest and rethrows to the card's catch.
    val activityCount = activitiesDeferred.await()
    val leadsUpdated = leadsDeferred.await()
    val callsYesterday = callsDeferred.await()
    val unreadMessages = unreadDeferred.await()

    // Build prompt
    val prompt = "Generate a brief morning briefing for an ERP consultant. " +
        "Today they have $activityCount activities scheduled. " +
        "$leadsUpdated leads were updated recently. " +
        "They had $callsYesterday calls yesterday. " +
        "They have $unreadMessages unread team messages. " +
        "Give 3-4 bullet points of what to focus on today. " +
        "Be concise and actionable. Each bullet on its own line starting with a dash."

    // The prompt asks for one dash-prefixed line per bullet, which is the shape the card's line
    // splitting and prefix stripping expect.
    val request = buildAiChatRequest(prompt, tag = "daily-briefing")
    val response = ApiClient.post("/api/ai/pulse-chat", request)
    val parsed = extractAiChatText(response)
    val text = parsed.text.orEmpty()
    // A null text is reported along with the raw response and then treated as empty, while an
    // empty non-null text falls back without being reported.
    if (parsed.text == null) {
        reportAiContractMismatch("daily-briefing", response)
    }

    // The fallback writes one dash line per non-zero count, or two generic lines when all four
    // counts are zero, so it never returns empty; for example 2 activities and zeros elsewhere
    // give only the activities line.
    if (text.isEmpty()) {
        // Fallback: build a simple briefing from the data
        buildString {
            if (activityCount > 0) append("- You have $activityCount activities scheduled today — review and prioritize them first.\n")
            if (leadsUpdated > 0) append("- $leadsUpdated leads were recently updated — check for any that need follow-up.\n")
            if (callsYesterday > 0) append("- You had $callsYesterday calls yesterday — review any outstanding action items.\n")
            if (unreadMessages > 0) append("- $unreadMessages unread team messages — catch up on Pulse before diving in.\n")
            // This branch is only reached when no count line was added above, so a quiet day still
            // gets bullets to show.
            if (activityCount == 0 && leadsUpdated == 0 && callsYesterday == 0 && unreadMessages == 0) {
                append("- Quiet morning! Great time to prospect new leads or follow up on existing ones.\n")
                append("- Review your pipeline and update any stale opportunities.\n")
            }
        }.trim()
    } else {
        // A reply made only of whitespace passes the isEmpty check and comes back as an empty
        // string, which the card stores but skips on later reads because of its non-empty cache
        // check.
        text.trim()
    }
}
