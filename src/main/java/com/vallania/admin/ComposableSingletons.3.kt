package com.vallania.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Cached `@Composable` lambdas used by the pulse screen. */
private object ComposableSingletons {

    val directNodesHeader: @Composable (LazyItemScope.() -> Unit) = {
        PulseSectionHeader("Direct Nodes", "Secure peer-to-peer")
    }

    val frequenciesHeader: @Composable (LazyItemScope.() -> Unit) = {
        PulseSectionHeader("Frequencies", "Shared group channels")
    }

    /**
     * Fixed bottom gap of 84 dp so the last list item is not hidden behind content drawn over the
     * list's end.
     */
    val spacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(84.dp)) }

    /**
     * Held as values in an object, so each lambda is created once and the same instance is passed
     * on every recomposition instead of a new one per call.
     */
    val callRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has a null content description because the "Call" text beside it already
            // names the action for accessibility.
            Icon(Icons.Default.Phone, null, modifier = Modifier.size(9.dp), tint = Lumina.green)
            Text("Call", color = Lumina.green, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * Differs from callRow only in its text and in 2 dp vertical padding instead of 3 dp.
     */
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

    val replyIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Reply, "Reply", modifier = Modifier.size(18.dp), tint = Color.White)
    }
}
