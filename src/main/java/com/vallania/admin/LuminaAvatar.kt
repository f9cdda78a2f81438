/*
 * Draws circular avatars: LuminaAvatarCircle paints a bordered gradient circle, then shows either
 * the identity's image through LuminaAvatarImage or the first letter of its name.
 * LuminaAvatarImage decodes inline base64 data URIs into a bitmap itself and passes any other
 * string to Coil. The decoded bitmap is remembered per URL string, so recomposing with the same
 * string skips decoding.
 */
package com.vallania.admin

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun LuminaAvatarImage(
    avatarUrl: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // Inline data URIs are decoded locally; anything else goes through Coil.
    val dataBitmap = remember(avatarUrl) {
        // The prefix check ignores case, so "DATA:IMAGE/png;base64,…" is also decoded here; any
        // other string returns null and goes to Coil.
        if (!avatarUrl.startsWith("data:image", ignoreCase = true)) return@remember null
        // The payload is everything after the first comma; with no comma or a blank remainder the
        // result is null and Coil gets the string.
        val payload = avatarUrl.substringAfter(',', "").ifBlank { return@remember null }
        // Bad base64 makes decode throw, which becomes null, and decodeByteArray returns null for
        // unreadable bytes, so both failures fall back to AsyncImage.
        runCatching {
            Base64.decode(payload, Base64.DEFAULT)
        }.getOrNull()?.let { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    if (dataBitmap != null) {
        Image(
            bitmap = dataBitmap.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        // Both cache keys are the raw URL string, so two identical strings share one cached image.
        val context = LocalContext.current
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(avatarUrl)
                .memoryCacheKey(avatarUrl)
                .diskCacheKey(avatarUrl)
                .crossfade(true)
                .build(),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Unless overridden, the border reuses the accent at 92% alpha, over a gradient fading from full
 * accent to 62%.
 */
@Composable
fun LuminaAvatarCircle(
    identity: AvatarIdentity,
    modifier: Modifier = Modifier,
    accent: Color = composeColor(identity.avatarColor),
    fontSize: TextUnit = 16.sp,
    borderColor: Color = accent.copy(alpha = 0.92f)
) {
    // A whitespace-only URL counts as absent, so the initial is shown.
    val hasAvatar = identity.avatarUrl.trim().isNotBlank()
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.62f))))
            .border(2.dp, borderColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (hasAvatar) {
            LuminaAvatarImage(
                avatarUrl = identity.avatarUrl.trim(),
                contentDescription = identity.name,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
            )
        } else {
            // "ana" shows "A"; an empty name shows "?".
            Text(
                text = identity.name.firstOrNull()?.uppercase() ?: "?",
                color = Color.White,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
