/*
 * Holds prebuilt composable lambdas for fixed UI pieces: empty states, button labels, small call
 * badges, list headers and icons. None of them capture outside values, so a screen can pass the
 * same instance on every recomposition instead of building a new lambda each time. The nested
 * DashboardScreenKt object groups the dashboard pieces. ComposableSingletonsLuminaNavigation
 * builds its values through composableLambdaInstance and casts each back to a plain composable
 * function type. Every value is a val set once when its object loads, and colors come from Lumina,
 * with blue and green imported directly.
 */
package com.vallania.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallania.admin.Lumina.blue
import com.vallania.admin.Lumina.green

/**
 * Static composable lambdas hoisted to avoid per-recomposition allocation.
 */
internal object ComposableSingletons {

    /**
     * Callers reach these values through ComposableSingletons.DashboardScreenKt, so their names
     * only need to be unique inside this object.
     */
    internal object DashboardScreenKt {

        /**
         * The ColumnScope receiver limits where this can be passed, since only a Column-scoped
         * slot accepts it; the inner Column does all of the layout.
         */
        val notificationsEmptyState: @Composable ColumnScope.() -> Unit = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // align(Alignment.Start) overrides the column's CenterHorizontally for this title
                // only, so the heading sits at the left while the icon and messages stay centered.
                Text("Notifications", color = Lumina.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Start))
                // With spacedBy(10.dp) on both sides, this spacer leaves 10 + 18 + 10 = 38dp
                // between the title and the icon circle.
                Spacer(Modifier.height(18.dp))
                // clip comes before background, so the 10% blue fill is painted inside the circle;
                // in the other order the fill would cover the full square.
                Box(Modifier.size(72.dp).clip(CircleShape).background(blue.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                    // A null contentDescription marks the icon as decorative, so accessibility
                    // services skip it.
                    Icon(Icons.Default.NotificationsNone, null, modifier = Modifier.size(32.dp), tint = blue)
                }
                Text("You're all caught up", color = Lumina.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "New mentions, missed calls, and CRM activity will land here.",
                    color = Lumina.textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
                // Below the message this gives 10 + 20dp, plus the column's 20dp bottom padding,
                // for 50dp in all.
                Spacer(Modifier.height(20.dp))
            }
        }

        /**
         * The padding sits inside the lambda, so any slot that receives it gets a 12×8dp inset
         * around the text.
         */
        val clearLabel: @Composable () -> Unit = {
            Text("Clear", color = Lumina.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
        }

        val customStatusText: @Composable () -> Unit = { Text("Custom status") }
        val whatAreYouUpToText: @Composable () -> Unit = { Text("What are you up to?") }
        val smileyText: @Composable () -> Unit = { Text("\uD83D\uDE42") }

        /**
         * The RowScope receiver matches the content slot type that Material3 buttons take, so
         * these can be passed straight to a button.
         */
        val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
        val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save") }

        val addFirstLeadRow: @Composable () -> Unit = {
            Row(
                Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is 18dp, then an 8dp gap, then the label, all tinted blue so the row
                // reads as one link.
                Icon(Icons.Default.Add, null, modifier = Modifier.size(18.dp), tint = blue)
                Spacer(Modifier.width(8.dp))
                Text("Add First Lead", color = blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        /**
         * The icon has no tint and the text has no color, so both take the enclosing component's
         * content color.
         */
        val addLeadButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.PersonAdd, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Add Lead", fontSize = 13.sp)
        }

        /**
         * Here green is set on both the icon and the text, so they keep that color whatever
         * content color the enclosing component supplies.
         */
        val makeCallButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Phone, null, modifier = Modifier.size(18.dp), tint = green)
            Spacer(Modifier.width(6.dp))
            Text("Make Call", color = green, fontSize = 13.sp)
        }
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
     */
    val directNodesHeader: @Composable (LazyItemScope.() -> Unit) = {
        PulseSectionHeader("Direct Nodes", "Secure peer-to-peer")
    }

    val frequenciesHeader: @Composable (LazyItemScope.() -> Unit) = {
        PulseSectionHeader("Frequencies", "Shared group channels")
    }

    /**
     * This adds an 84dp empty item wherever it is placed in a lazy list.
     */
    val spacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(84.dp)) }

    /**
     * This differs from onACallRow only in its label and in using 3dp of vertical padding instead
     * of 2dp.
     */
    val callRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Phone, null, modifier = Modifier.size(9.dp), tint = Lumina.green)
            Text("Call", color = Lumina.green, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    val onACallRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Phone, null, modifier = Modifier.size(9.dp), tint = Lumina.green)
            Text(
                "On a call",
                color = Lumina.green,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    /**
     * The box fills whatever size the caller gives and centers the 20dp arrow in it; the
     * contentDescription lets screen readers announce the action.
     */
    val scrollToLatestIcon: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = "Scroll to latest",
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }
    }

    /**
     * The AutoMirrored icon flips in right-to-left layouts, so the arrow points the right way in
     * either direction.
     */
    val replyIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Reply, "Reply", modifier = Modifier.size(18.dp), tint = Color.White)
    }
}

/** Cached composable lambdas without captures, shared by the navigation screens. */
@Suppress("unused")
object ComposableSingletonsLuminaNavigation {
    /**
     * composableLambdaInstance wraps the block in a ComposableLambda with the given key and
     * tracked set to false; the cast turns it back into the plain function type that callers
     * expect.
     */
    internal val liveCallsTab = composableLambdaInstance(
        367534974,
        false
    ) @Composable {
        // LiveCallsTab is called with no arguments, so the lambda captures nothing and one
        // instance can serve every use.
        LiveCallsTab()
    } as @Composable () -> Unit
    internal val crmMatchLabel = composableLambdaInstance(
        -22073476,
        false
    ) @Composable {
        // The padding is passed positionally as Text's modifier, which adds an 8×4dp inset around
        // the label.
        Text(
            "CRM match",
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Lumina.green,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    } as @Composable () -> Unit
    /**
     * Icon and text sit 10dp apart, with the icon in the hint color and the text in the secondary
     * color.
     */
    internal val noCrmMatchRow = composableLambdaInstance(
        -1746691622,
        false
    ) @Composable {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.PersonSearch,
                null,
                modifier = Modifier.size(16.dp),
                tint = Lumina.textHint
            )
            Text(
                "No CRM match for this number",
                color = Lumina.textSecondary,
                fontSize = 13.sp
            )
        }
    } as @Composable () -> Unit
    /**
     * The RowScope arrives as an ignored parameter, and the cast turns this one-parameter lambda
     * back into a RowScope extension type.
     */
    internal val cancelButtonText = composableLambdaInstance(
        -543775356,
        false
    ) @Composable { _: RowScope ->
        Text("Cancel")
    } as @Composable RowScope.() -> Unit
    /**
     * The icon has no tint and the text has no color, so both follow the content color of the
     * button that hosts this.
     */
    internal val callNowButtonContent = composableLambdaInstance(
        1537994626,
        false
    ) @Composable { _: RowScope ->
        Icon(
            Icons.Default.Phone,
            null,
            modifier = Modifier.size(16.dp)
        )
        // A 6dp gap between the 16dp icon and the label matches the spacing of the dashboard
        // buttons.
        Spacer(Modifier.width(6.dp))
        Text("Call now", fontWeight = FontWeight.SemiBold)
    } as @Composable RowScope.() -> Unit
    /**
     * The ColumnScope parameter is ignored here as well; the inner Column handles the layout.
     */
    internal val selectLeadEmptyState = composableLambdaInstance(
        -6637148,
        false
    ) @Composable { _: ColumnScope ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 64dp tile with 22dp rounded corners holds a diagonal gradient from blue at 0.95
            // alpha to violet at 0.9 alpha, clipped before the background is painted.
            Box(
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(22.dp)).background(Brush.linearGradient(listOf(Lumina.blue.copy(alpha = 0.95f), Lumina.violet.copy(alpha = 0.9f)))),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.TouchApp, null, modifier = Modifier.size(28.dp), tint = Color.White)
            }
            Text(
                "Select a lead to open the CRM workspace",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // A 19sp line height on 13sp text adds room between lines of this centered, wrapping
            // paragraph.
            Text(
                "Calls, notes, activities, and AI context stay visible here so you can work a deal without bouncing between screens.",
                color = Lumina.textSecondary,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                textAlign = TextAlign.Center
            )
        }
    } as @Composable ColumnScope.() -> Unit
}
