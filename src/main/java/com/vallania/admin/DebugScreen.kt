/*
 * Builds the Compose UI for an in-app debug panel and a crash-report dialog. CrashReporterDialog
 * reads a pending crash string from CrashReporter and clears it on every close path. DebugScreen
 * lays out one LazyColumn of sections: an update check, build and device facts, dev tools, crash
 * logs, a dev-mode toggle, request-log actions and a list of recent requests. All sections share
 * the DebugSectionHeader, DebugCard and DebugRow helpers for their look. The request list shows a
 * snapshot of ApiClient.requestLog held in Compose state; each entry is drawn by RequestLogRow,
 * which uses formatBytes to size the response.
 */
package com.vallania.admin

import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import kotlin.KotlinVersion

@Composable
fun CrashReporterDialog() {
    // Draws nothing when no crash is pending. Otherwise the crash text is captured into crash and
    // used for both the scrolling preview and the clipboard copy.
    val crash = CrashReporter.pendingCrash ?: return
    // Remembered across recompositions. Every close path sets this to false and also sets
    // pendingCrash to null. The flag hides the dialog at once in this composition whether or not
    // pendingCrash is itself observable state.
    var showDialog by remember { mutableStateOf(true) }
    val context = LocalContext.current

    // Once any close path has cleared showDialog, nothing more is drawn for the rest of this
    // composable's life.
    if (!showDialog) return

    // There are three close paths: back press or outside tap through onDismissRequest, Copy, and
    // Dismiss. All three null out pendingCrash so the same report is not offered again. Copy first
    // puts the whole crash string on the system clipboard under the label "Crash Report".
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { showDialog = false; CrashReporter.pendingCrash = null },
        confirmButton = {
            androidx.compose.material3.TextButton(onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Crash Report", crash))
                showDialog = false
                CrashReporter.pendingCrash = null
            }) {
                Text("Copy")
            }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = {
                showDialog = false
                CrashReporter.pendingCrash = null
            }) {
                Text("Dismiss")
            }
        },
        title = {
            Text(
                "App Crashed",
                color = Lumina.red,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )
        },
        text = {
            Column {
                Text(
                    "A crash report was saved. You can copy it to share with the developer.",
                    color = Lumina.textSecondary,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                // The box is capped at 200dp tall and scrolls vertically. A long stack trace stays
                // in a fixed-height area instead of stretching the dialog.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 200.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Lumina.bgBase)
                        .verticalScroll(rememberScrollState())
                        .padding(8.dp),
                ) {
                    // A monospace font with a tight 14sp line height keeps the stack trace's
                    // indented frames aligned.
                    Text(
                        crash,
                        color = Lumina.red,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 14.sp,
                    )
                }
            }
        },
        containerColor = Lumina.bgSurface3,
        titleContentColor = Color.White,
        textContentColor = Lumina.textSecondary,
    )
}

@Composable
fun DebugScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // One remembered formatter is shared by the update-check message and every RequestLogRow. It
    // shows 24-hour time of day only, with Locale.US digits, for example 14:05:09.
    val dateFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
    // Computed once when the screen enters composition; later recompositions reuse the same
    // release identity.
    val releaseIdentity = remember { currentReleaseIdentity() }
    // Snapshot of ApiClient.requestLog taken at first composition. The Recent Requests list reads
    // this state rather than the live log. Only the Clear Log button reassigns it.
    var requestLog by remember { mutableStateOf(ApiClient.requestLog) }

    // The Scaffold's inner padding is applied to the LazyColumn so the first section starts below
    // the top bar. Every section is a separate lazy item, so the whole panel scrolls as one list.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Debug Panel", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Closing only calls onBack; leaving the screen is up to the caller.
                        Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                ),
            )
        },
        containerColor = Lumina.bgBase,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp, 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // ── FORCE UPDATE CHECK ──
            item {
                DebugSectionHeader("Updates")
            }
            item {
                // The manager, coroutine scope and message live inside this lazy item. If the item
                // scrolls out and is disposed, its pending coroutine is cancelled and lastResult
                // starts again as null.
                val updateManager = koinInject<UpdateManager>()
                val scope = rememberCoroutineScope()
                var lastResult by remember { mutableStateOf<String?>(null) }

                DebugCard {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Force update check", color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // clearDismissal is called before checkNow(true). The label reports when
                        // the check was fired, not what it found, and is removed three seconds
                        // later.
                        TextButton(onClick = {
                            updateManager.clearDismissal()
                            updateManager.checkNow(true)
                            lastResult = "Check fired at ${dateFormat.format(Date())}"
                            scope.launch {
                                // Each tap starts its own three-second timer. A timer from an
                                // earlier tap still sets lastResult to null when it ends,
                                // whichever message is showing then.
                                delay(3_000)
                                lastResult = null
                            }
                        }) {
                            Text("Run", color = Lumina.violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The message line exists only while lastResult is non-null, so the card
                    // shrinks back once it is cleared.
                    lastResult?.let { result ->
                        Text(
                            result,
                            color = Lumina.textTertiary,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }

            // ── BUILD INFO ──
            item { DebugSectionHeader("Build") }
            // Release rows come from releaseIdentity and the rest from generated BuildConfig
            // constants. KotlinVersion.CURRENT reports the Kotlin standard library version the app
            // runs with, for example 1.9.22.
            item {
                DebugCard {
                    DebugRow("Release", releaseIdentity.displayVersion)
                    DebugRow("Technical", releaseIdentity.technicalLabel)
                    DebugRow("Package", BuildConfig.APPLICATION_ID)
                    DebugRow("Build Type", BuildConfig.BUILD_TYPE)
                    DebugRow("Kotlin", KotlinVersion.CURRENT.toString())
                }
            }

            // ── DEVICE INFO ──
            item { DebugSectionHeader("Device") }
            item {
                DebugCard {
                    // Build fields are read on each composition of this item; nothing here is
                    // cached.
                    DebugRow("Model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    DebugRow("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    // Shows the scale factor next to the density bucket, for example 2.75x
                    // (440dpi), since 440 divided by 160 is 2.75.
                    DebugRow(
                        "Density",
                        "${context.resources.displayMetrics.density}x " +
                            "(${context.resources.displayMetrics.densityDpi}dpi)",
                    )
                    // Shows raw pixel width by height in the current orientation, for example
                    // 1080x2400; rotating the device swaps the two numbers.
                    DebugRow(
                        "Screen",
                        "${context.resources.displayMetrics.widthPixels}x" +
                            "${context.resources.displayMetrics.heightPixels}",
                    )
                }
            }

            // ── DEV TOOLS ──
            item {
                DebugSectionHeader("Dev Tools")
            }
            item {
                // All eight tool sections go to FeatureSensitivePromptGate as one content block,
                // so whatever it decides applies to them together. Each tool sits in its own
                // AgentSectionContainer with a sub-header naming it.
                FeatureSensitivePromptGate {
                    AgentSectionContainer {
                        AgentSubSectionHeader("BOM Auto-Generator")
                        BOMAutoGenerator()
                    }

                    AgentSectionContainer {
                        AgentSubSectionHeader("ML Order Assignment")
                        MLOrderAssignment()
                    }

                    AgentSectionContainer {
                        AgentSubSectionHeader("Cash Flow Simulator")
                        CashFlowSimulator()
                    }

                    AgentSectionContainer {
                        AgentSubSectionHeader("Credit Score Dashboard")
                        CreditScoreDashboard()
                    }

                    AgentSectionContainer {
                        AgentSubSectionHeader("Subscription Inventory Manager")
                        SubscriptionInventoryManager()
                    }

                    AgentSectionContainer {
                        AgentSubSectionHeader("CRM Bulk Data Cleanup")
                        CRMBulkDataCleanup()
                    }

                    AgentSectionContainer {
                        AgentSubSectionHeader("AI-Assisted Stock Adjustment")
                        AIAssistedStockAdjustment()
                    }

                    AgentSectionContainer {
                        AgentSubSectionHeader("Multi-Factor Delegation")
                        MultiFactorDelegation()
                    }
                }
            }

            // ── CRASH LOGS ──
            item { DebugSectionHeader("Crash Logs") }
            item {
                val context = LocalContext.current
                // The unread list is read once when this item is composed. It is re-read only
                // after Mark Read or Clear. Both buttons refresh from LuminaCrashLogger instead of
                // editing the list locally.
                var crashLogs by remember { mutableStateOf(LuminaCrashLogger.getUnreadLogs(context)) }
                DebugCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The count turns green at zero and red otherwise. For example, three
                        // unread logs show "3 unread crash(es)" in red; weight(1f) keeps the
                        // buttons at the row's end.
                        Text("${crashLogs.size} unread crash(es)", color = if (crashLogs.isEmpty()) Lumina.green else Lumina.red, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // After markAllRead, the list is re-queried, so the count shows
                            // whatever the logger still reports as unread.
                            TextButton(onClick = { LuminaCrashLogger.markAllRead(context); crashLogs = LuminaCrashLogger.getUnreadLogs(context) }) {
                                Text("Mark Read", color = if (crashLogs.isEmpty()) Lumina.textTertiary else Lumina.violet, fontSize = 12.sp)
                            }
                            // Clear works the same way: it wipes through the logger first, then
                            // re-reads the unread list.
                            TextButton(onClick = { LuminaCrashLogger.clearAll(context); crashLogs = LuminaCrashLogger.getUnreadLogs(context) }) {
                                Text("Clear", color = Lumina.red, fontSize = 12.sp)
                            }
                        }
                    }
                    if (crashLogs.isEmpty()) Text("No crash reports", color = Lumina.textTertiary, fontSize = 11.sp)
                    // At most the first five unread logs are drawn, in the order getUnreadLogs
                    // returns them. The header still counts every unread log: with 8 unread it
                    // says 8 but lists five.
                    crashLogs.take(5).forEach { crash ->
                        HorizontalDivider(color = Lumina.border, thickness = 0.5.dp)
                        // substringAfterLast('.') drops the package, so
                        // java.lang.IllegalStateException becomes IllegalStateException. A class
                        // name with no dot is kept whole. crashType is upper-cased.
                        Text(
                            "${crash.crashType.uppercase()}: ${crash.throwableClass.substringAfterLast('.')}: ${crash.throwableMessage}",
                            color = Lumina.red, fontSize = 9.sp, maxLines = 2,
                        )
                        Text(
                            "Screen: ${crash.screenName} | Net: ${crash.networkType} | ${crash.device}",
                            color = Lumina.textTertiary, fontSize = 8.sp,
                        )
                        // The action line appears only when the crash recorded a userAction.
                        crash.userAction?.let { Text("Action: $it", color = Lumina.textTertiary, fontSize = 8.sp) }
                    }
                }
            }

            // ── DEV MODE SUBSCRIPTION ──
            item { DebugSectionHeader("Dev Mode") }
            item {
                DebugCard {
                    Text(
                        "Enable Dev Mode (All Features Free)",
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                    Text(
                        "Bypasses all subscription checks — every feature is accessible for free",
                        color = Lumina.textTertiary,
                        fontSize = 10.sp,
                    )
                    // The flag is read once, when this item is first composed, from AppPreferences
                    // under lumina_dev_mode, with SecurePrefs::getBoolean passed as the reader.
                    // Later changes made elsewhere are not picked up while this state is
                    // remembered.
                    var devMode by remember {
                        mutableStateOf(AppPreferences.getBool("lumina_dev_mode", SecurePrefs::getBoolean))
                    }
                    // Each tap flips the local state first, then writes the new value under the
                    // same key through SecurePrefs::putBoolean. The icon, label and colours
                    // therefore switch on that same tap.
                    androidx.compose.material3.Button(
                        onClick = {
                            devMode = !devMode
                            AppPreferences.putBoolean("lumina_dev_mode", devMode, SecurePrefs::putBoolean)
                        },
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = if (devMode) Lumina.violet else Lumina.bgSurface2,
                            contentColor = if (devMode) Color.White else Lumina.violet,
                        ),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                    ) {
                        Icon(
                            if (devMode) Icons.Outlined.CheckCircle else Icons.Outlined.Lock,
                            contentDescription = null, modifier = Modifier.size(14.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(if (devMode) "Dev Mode ON" else "Enable Dev Mode", fontSize = 12.sp)
                    }
                    // The warning line is shown only while the toggle is on.
                    if (devMode) {
                        Text(
                            "All features unlocked. Disable before release.",
                            color = Lumina.warning, fontSize = 10.sp,
                        )
                    }
                }
            }

            // ── ACTIONS ──
            item { DebugSectionHeader("Actions") }
            item {
                val context = LocalContext.current
                DebugCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Copy Log reads ApiClient.requestLog directly, not the requestLog state.
                        // It keeps the last 50 entries in stored order. Each line reads like "GET
                        // /items -> 200 (120ms) ", with errorMessage appended, or nothing when it
                        // is null.
                        androidx.compose.material3.Button(
                            onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                clipboard.setPrimaryClip(
                                    android.content.ClipData.newPlainText(
                                        "Request Log",
                                        ApiClient.requestLog
                                            .takeLast(50)
                                            .joinToString("\n") { req ->
                                                "${req.method} ${req.path} -> ${req.statusCode} (${req.durationMs}ms) ${req.errorMessage ?: ""}"
                                            },
                                    ),
                                )
                            },
                            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                containerColor = Lumina.bgSurface2,
                                contentColor = Lumina.violet,
                            ),
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                            modifier = Modifier.weight(1f),
                        ) {
                            Icon(Icons.Filled.ContentCopy, contentDescription = null, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Copy Log", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                        // Clear Log empties ApiClient's log and then re-reads it into requestLog.
                        // That state change is what makes the Recent Requests list below
                        // recompose.
                        androidx.compose.material3.Button(
                            onClick = {
                                ApiClient.clearRequestLog()
                                requestLog = ApiClient.requestLog
                            },
                            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                containerColor = Lumina.red.copy(alpha = 0.12f),
                                contentColor = Lumina.red,
                            ),
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                            modifier = Modifier.weight(1f),
                        ) {
                            Icon(Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Clear Log", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // ── RECENT REQUESTS ──
            item { DebugSectionHeader("Recent Requests") }

            // Runs in the LazyColumn builder, so it is re-evaluated when requestLog changes.
            // Reversing puts the last-stored entry at the top.
            val requests = requestLog.reversed()
            if (requests.isEmpty()) {
                item {
                    Text(
                        "No API requests logged",
                        color = Lumina.textTertiary,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                }
            } else {
                // One lazy row per request, with the shared formatter passed in so rows do not
                // build their own.
                items(requests) { req ->
                    RequestLogRow(req, dateFormat)
                }
            }

            // Bottom spacer so the last request row can scroll clear of the screen edge.
            item {
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

/**
 * Small, bold, letter-spaced label used above every section. The extra top padding adds to the
 * list's 10dp item spacing.
 */
@Composable
internal fun DebugSectionHeader(title: String) {
    Text(
        title,
        color = Lumina.violet,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
}

/**
 * Wraps content in a full-width rounded card with the surface colour at 60% alpha. The content
 * lambda runs in the inner Column's scope, so callers' children stack with 6dp gaps inside 14dp
 * padding.
 */
@Composable
internal fun DebugCard(content: @Composable ColumnScope.() -> Unit) {
    androidx.compose.material3.Card(
        modifier = Modifier.fillMaxWidth(),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
        colors = androidx.compose.material3.CardDefaults.cardColors(
            containerColor = Lumina.bgSurface2.copy(alpha = 0.6f),
        ),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content,
        )
    }
}

/**
 * Places the label at the start and the value at the end. Every caller here uses the default
 * valueColor.
 */
@Composable
private fun DebugRow(
    label: String,
    value: String,
    valueColor: Color = Lumina.textSecondary,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = Lumina.textTertiary,
            fontSize = 13.sp,
        )
        // The value is one monospace line capped at 200dp and ellipsized. A long value such as a
        // package id is cut rather than wrapping under the label.
        Text(
            value,
            color = valueColor,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.widthIn(max = 200.dp),
        )
    }
}

@Composable
internal fun RequestLogRow(
    entry: ApiClient.RequestLog,
    dateFormat: SimpleDateFormat,
) {
    // 2xx maps to green and 3xx to warning. Everything else is red, including 0 and any 4xx or 5xx
    // code; for example, 404 is red.
    val statusColor = when {
        entry.statusCode in 200..299 -> Lumina.green
        entry.statusCode in 300..399 -> Lumina.warning
        entry.statusCode == 0 -> Lumina.red
        else -> Lumina.red
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Lumina.bgSurface2.copy(alpha = 0.4f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(statusColor.copy(alpha = 0.15f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        ) {
            // A status of 0 shows as "ERR"; any other code shows as its number, for example 503.
            Text(
                text = if (entry.statusCode == 0) "ERR" else "${entry.statusCode}",
                color = statusColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column the width left after the badge and the 8dp spacer, so
        // the path ellipsizes instead of overflowing.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "${entry.method} ${entry.path}",
                color = Color.White,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // For example, durationMs 120, responseSize 2048 and a timestamp at 14:05:09 render as
            // "120ms | 2.0KB | 14:05:09". responseSize is widened to Long for formatBytes.
            Text(
                "${entry.durationMs}ms | ${formatBytes(entry.responseSize.toLong())} | ${dateFormat.format(Date(entry.timestamp))}",
                color = Lumina.textTertiary,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Thresholds are 1,048,576 (1024 times 1024) and 1,024, using float division to one decimal place.
 * For example, 1023 gives 1023B, 1536 gives 1.5KB and 3,145,728 gives 3.0MB. Negative input falls
 * through to the byte branch. String.format uses the default locale, so the decimal mark may be a
 * comma.
 */
internal fun formatBytes(bytes: Long): String = when {
    bytes >= 1_048_576 -> String.format("%.1fMB", bytes / 1_048_576f)
    bytes >= 1_024 -> String.format("%.1fKB", bytes / 1_024f)
    else -> "${bytes}B"
}
