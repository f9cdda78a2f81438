package com.vallania.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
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

/** Cached composable lambdas without captures, shared by the navigation screens. */
@Suppress("unused")
object `ComposableSingletons$LuminaNavigationKt` {
    /**
     * Each entry is created once and reused, so no lambda is reallocated on recomposition; the
     * integer key passed first must stay unique within this object, and false marks the lambda as
     * not tracked for changes since it captures nothing.
     */
    internal val `lambda$367534974` = composableLambdaInstance(
        367534974,
        false
    ) @Composable {
        LiveCallsTab()
    } as @Composable () -> Unit
    /**
     * Padding gives the label an 8 dp by 4 dp inset, so any enclosing chip or badge needs no
     * padding of its own.
     */
    internal val `lambda$-22073476` = composableLambdaInstance(
        -22073476,
        false
    ) @Composable {
        Text(
            "CRM match",
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Lumina.green,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    } as @Composable () -> Unit
    /**
     * This fallback row shows when a number has no CRM record, using hint and secondary colours so
     * it reads as informational rather than as an error.
     */
    internal val `lambda$-1746691622` = composableLambdaInstance(
        -1746691622,
        false
    ) @Composable {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null content description keeps screen readers on the text beside it instead of
            // announcing the icon too.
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
     * Typed as a RowScope lambda so it can be passed straight as button content; the scope
     * parameter is ignored.
     */
    internal val `lambda$-543775356` = composableLambdaInstance(
        -543775356,
        false
    ) @Composable { _: RowScope ->
        Text("Cancel")
    } as @Composable RowScope.() -> Unit
    internal val `lambda$1537994626` = composableLambdaInstance(
        1537994626,
        false
    ) @Composable { _: RowScope ->
        Icon(
            Icons.Default.Phone,
            null,
            modifier = Modifier.size(16.dp)
        )
        // The 6 dp spacer separates the phone icon from its label inside the button row.
        Spacer(Modifier.width(6.dp))
        Text("Call now", fontWeight = FontWeight.SemiBold)
    } as @Composable RowScope.() -> Unit
    /**
     * This empty-state column fills the available width and centres its children, leaving 24 dp of
     * padding all round.
     */
    internal val `lambda$-6637148` = composableLambdaInstance(
        -6637148,
        false
    ) @Composable { _: ColumnScope ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 64 dp tile clipped to 22 dp corners, so the corners take about a third of each
            // side; the gradient runs from blue to violet with slight transparency.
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
