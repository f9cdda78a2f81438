/*
 * Holds fixed composable lambdas for the active-call screen's icons and button labels. Each one is
 * created once as an object field, so every use shares the same instance.
 */
package com.vallania.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stateless composable lambdas extracted from ActiveCallScreen
object ComposableSingletonsActiveCallScreen {
    /**
     * Gives the icon a content description, so accessibility services can read it, unlike the
     * label icons below. It is 28dp and tinted with Lumina.textSecondary.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.KeyboardArrowDown, "Back", Modifier.size(28.dp), Lumina.textSecondary)
    }

    internal val workspaceLabel: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The description is null because the text beside it already names the control, so the
            // icon is decorative.
            Icon(Icons.Default.AutoAwesome, null, Modifier.size(14.dp))
            Text("Workspace", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    internal val keypadLabel: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Uses the same 14dp icon and 12sp text layout as workspaceLabel, so keep both in step
            // if sizes change.
            Icon(Icons.Default.Dialpad, null, Modifier.size(14.dp))
            Text("Keypad", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    internal val endCallIcon: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The surrounding Box fills whatever size the caller gives and centers this white icon
            // within it.
            Icon(Icons.Default.CallEnd, "End call", Modifier.size(26.dp), Color.White)
        }
    }

    /**
     * Renders nothing, so it fits where a composable slot must be supplied but should stay blank.
     */
    internal val emptySlot: @Composable () -> Unit = {}

    /**
     * Also renders nothing and behaves the same as emptySlot, but is a separate instance.
     */
    internal val emptyContent: @Composable () -> Unit = {}
}
