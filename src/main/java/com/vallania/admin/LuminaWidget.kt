/*
 * Renders a home-screen widget with Jetpack Glance that shows stats cached in a private
 * SharedPreferences file. updateWidgetData writes the stats and a timestamp into that file, then
 * asks LuminaWidgetReceiver for a refresh. provideGlance reads the same keys back when the widget
 * is composed, so the writer and the reader must agree on the key constants in the companion
 * object. WidgetContent lays out a header, a row of StatCard tiles and a footer. It adds a fourth
 * pipeline tile only at wider sizes, and tapping anywhere opens MainActivity.
 */
package com.vallania.admin

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lumina ERP Home Screen Widget — shows quick stats.
 *
 * Uses Jetpack Glance for declarative widget UI.
 */
class LuminaWidget : GlanceAppWidget() {

    /**
     * Glance composes the content once for each listed size, and the launcher picks the best fit.
     * The 250 dp width matches the isWide threshold in WidgetContent, so only the medium layout
     * shows the pipeline tile.
     */
    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(
        setOf(
            DpSize(200.dp, 100.dp),  // small
            DpSize(250.dp, 110.dp),  // medium
        )
    )

    /**
     * The preferences handle is fetched once, but the values are read inside the content lambda,
     * so they reflect the file at composition time. Missing keys fall back to zero, which the
     * footer treats as never loaded.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val prefs = getPrefs(context)

        provideContent {
            val totalLeads = prefs.getInt(KEY_TOTAL_LEADS, 0)
            val callsToday = prefs.getInt(KEY_CALLS_TODAY, 0)
            val unreadMessages = prefs.getInt(KEY_UNREAD_MESSAGES, 0)
            // The pipeline value is stored as a Float, because updateWidgetData writes it with
            // putFloat. Widening it back gives the Double that formatCurrency expects.
            val pipelineValue = prefs.getFloat(KEY_PIPELINE_VALUE, 0f).toDouble()
            val lastUpdated = prefs.getLong(KEY_LAST_UPDATED, 0L)

            WidgetContent(
                totalLeads = totalLeads,
                callsToday = callsToday,
                unreadMessages = unreadMessages,
                pipelineValue = pipelineValue,
                lastUpdated = lastUpdated,
            )
        }
    }

    @Composable
    private fun WidgetContent(
        totalLeads: Int,
        callsToday: Int,
        unreadMessages: Int,
        pipelineValue: Double,
        lastUpdated: Long,
    ) {
        val size = LocalSize.current
        // With the two responsive sizes, a 200 dp layout gives false and shows three tiles, while
        // a 250 dp layout gives true and shows four tiles.
        val isWide = size.width >= 250.dp

        // The click action covers the whole widget. The intent names the package and activity
        // class as literal strings, so renaming MainActivity or the package means changing these
        // strings too.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .cornerRadius(24.dp)
                .background(Color(0xFF12121A))
                .clickable(actionStartActivity(
                    Intent(Intent.ACTION_MAIN).setClassName(
                        "com.vallania.admin",
                        "com.vallania.admin.MainActivity"
                    )
                ))
                .padding(16.dp)
        ) {
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Header
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column {
                        Text(
                            text = "\u2726 Lumina ERP",  // ✦ Lumina ERP
                            style = TextStyle(
                                color = ColorProvider(Color(0xFF93C5FD)),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                    }
                    // Badge and the Refresh action (RefreshWidgetAction) at the right edge
                    ComposableSingletonsLuminaWidget.headerActions(this)
                }

                Spacer(modifier = GlanceModifier.height(12.dp))

                // Stats row
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every tile takes defaultWeight, so the tiles split the row's width equally
                    // after the fixed 8 dp spacers are taken out.
                    StatCard(
                        label = "Leads",
                        value = totalLeads.toString(),
                        accent = Color(0xFF3B82F6),
                        modifier = GlanceModifier.defaultWeight(),
                    )
                    Spacer(modifier = GlanceModifier.width(8.dp))
                    StatCard(
                        label = "Calls",
                        value = callsToday.toString(),
                        accent = Color(0xFF10B981),
                        modifier = GlanceModifier.defaultWeight(),
                    )
                    Spacer(modifier = GlanceModifier.width(8.dp))
                    StatCard(
                        label = "Messages",
                        value = unreadMessages.toString(),
                        accent = Color(0xFF8B5CF6),
                        modifier = GlanceModifier.defaultWeight(),
                    )

                    if (isWide) {
                        Spacer(modifier = GlanceModifier.width(8.dp))
                        StatCard(
                            label = "Pipeline",
                            value = formatCurrency(pipelineValue),
                            accent = Color(0xFFF59E0B),
                            modifier = GlanceModifier.defaultWeight(),
                        )
                    }
                }

                // This weighted spacer takes up the leftover height, which pins the footer text to
                // the bottom of the box.
                Spacer(modifier = GlanceModifier.defaultWeight())

                // Last updated
                val updatedText = if (lastUpdated > 0L) {
                    val fmt = SimpleDateFormat("h:mm a", Locale.US)
                    "Updated ${fmt.format(Date(lastUpdated))}"
                } else {
                    "Open app to load data"
                }
                Text(
                    text = updatedText,
                    style = TextStyle(
                        color = ColorProvider(Color(0xFF666680)),
                        fontSize = 10.sp,
                    ),
                )
            }
        }
    }

    @Composable
    private fun StatCard(
        label: String,
        value: String,
        accent: Color,
        modifier: GlanceModifier,
    ) {
        // The tile background is the accent colour at 12% opacity, while the value text uses the
        // full accent, so each number matches its tile's tint.
        Box(
            modifier = modifier
                .cornerRadius(14.dp)
                .background(accent.copy(alpha = 0.12f))
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            Column {
                Text(
                    text = value,
                    style = TextStyle(
                        color = ColorProvider(accent),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                Spacer(modifier = GlanceModifier.height(2.dp))
                Text(
                    text = label,
                    style = TextStyle(
                        color = ColorProvider(Color.White.copy(alpha = 0.6f)),
                        fontSize = 11.sp,
                    ),
                )
            }
        }
    }

    /**
     * Picks the largest unit the value reaches. For example, 2,500,000 gives $2.5M, 12,600 gives
     * $13K after rounding, and 640 gives $640. Zero or negative values give $0.
     */
    private fun formatCurrency(value: Double): String {
        return when {
            value >= 1_000_000 -> "$${String.format("%.1f", value / 1_000_000)}M"
            value >= 1_000 -> "$${String.format("%.0f", value / 1_000)}K"
            value > 0 -> "$${String.format("%.0f", value)}"
            else -> "$0"
        }
    }

    companion object {
        /**
         * The writer and the reader share these keys, so changing one without the other makes the
         * widget show its zero defaults.
         */
        const val PREFS_NAME = "lumina_widget_data"
        const val KEY_TOTAL_LEADS = "total_leads"
        const val KEY_CALLS_TODAY = "calls_today"
        const val KEY_UNREAD_MESSAGES = "unread_messages"
        const val KEY_PIPELINE_VALUE = "pipeline_value"
        const val KEY_LAST_UPDATED = "last_updated"
        const val KEY_USER_NAME = "user_name"

        /**
         * Get SharedPreferences instance for widget data.
         */
        fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        /**
         * Update cached stats and request widget refresh.
         */
        fun updateWidgetData(
            context: Context,
            totalLeads: Int,
            callsToday: Int,
            unreadMessages: Int,
            pipelineValue: Double,
            userName: String,
        ) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the refresh requested below can already read the new values. The
            // timestamp is always set here, which is what makes the footer show a time instead of
            // the load prompt.
            getPrefs(context).edit()
                .putInt(KEY_TOTAL_LEADS, totalLeads)
                .putInt(KEY_CALLS_TODAY, callsToday)
                .putInt(KEY_UNREAD_MESSAGES, unreadMessages)
                .putFloat(KEY_PIPELINE_VALUE, pipelineValue.toFloat())
                .putString(KEY_USER_NAME, userName)
                .putLong(KEY_LAST_UPDATED, System.currentTimeMillis())
                .apply()

            // Trigger widget update
            LuminaWidgetReceiver.requestUpdate(context)
        }
    }
}
