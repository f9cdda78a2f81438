/*
 * Draws the three placeholders a phone tab shows in place of its list: a spinner while loading, a
 * message when empty, and an error line with a Retry action. Each fills the width and adds
 * vertical padding, so the placeholder takes up space in the list area instead of collapsing.
 */
package com.vallania.admin.feature.phone.impl.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallania.admin.Lumina

/** The phone tabs' first load: a spinner where the list will be. */
@Composable
fun LoadingState() {
    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Lumina.blue)
    }
}

/** A phone tab with nothing to list: [message] in place of the list. */
@Composable
fun EmptyState(message: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
        Text(message, color = Lumina.textSecondary, fontSize = 14.sp)
    }
}

/** A phone tab whose load failed: the message id and a Retry action. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The message is wrapped in fixed text, so a message of "500" reads "Couldn't load (500)".
        Text("Couldn't load ($message)", color = Lumina.red, fontSize = 14.sp)
        // Clipping to a 999.dp pill before clickable keeps the press ripple inside rounded ends.
        // The padding comes after clickable, so the tap area includes it.
        Text(
            "Retry",
            color = Lumina.blue,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .clickable(onClick = onRetry)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}
