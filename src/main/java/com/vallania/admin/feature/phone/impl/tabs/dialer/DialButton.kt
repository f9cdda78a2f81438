/*
 * Draws one keypad key as a clipped glassCard box that reacts to both taps and long presses, with
 * the digit shown above its smaller letters.
 */
package com.vallania.admin.feature.phone.impl.tabs.dialer

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallania.admin.Lumina
import com.vallania.admin.glassCard

/** One keypad key: the [digit] with its [letters] under it; a long press runs [onLongPress] when given. */
@Composable
fun DialButton(
    digit: String,
    letters: String,
    onLongPress: (() -> Unit)?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before combinedClickable, so the press ripple stays inside the same 18.dp rounded
    // shape the card uses. A null onLongPress leaves long presses unhandled.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .glassCard(cornerRadius = 18.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(digit, color = Lumina.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Medium)
            // A key given empty letters shows the digit alone, with no blank line under it.
            if (letters.isNotEmpty()) Text(letters, color = Lumina.textTertiary, fontSize = 9.sp, letterSpacing = 1.5.sp)
        }
    }
}
