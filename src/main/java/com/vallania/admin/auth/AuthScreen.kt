/*
 * Shows the sign-in screen and runs both sign-in routes from local Compose state. On first
 * composition it asks StytchSession whether a session already exists and calls onAuthenticated if
 * so. The Google button builds an OAuth URL through StytchAuthClient and passes it to
 * AuthTabLauncher, showing any failure inline. The email form trims the input, sets sending, and
 * launches a coroutine block that receives the address plus the sentTo, inlineError and sending
 * holders. A non-null sentTo replaces the form with SuccessCard, whose button clears sentTo and
 * the error to bring the form back.
 */
package com.vallania.admin.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallania.admin.Lumina
import com.vallania.admin.LuminaPalette
import com.vallania.admin.R
import kotlinx.coroutines.launch

/**
 * Single-screen sign-in: Google OAuth (primary) + email magic link (fallback).
 */
@Composable
fun AuthScreen(
    onAuthenticated: () -> Unit,
) {
    // The same context is used for the session check and for launching the browser tab in the
    // Google handler.
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    // Only the typed email uses rememberSaveable, so it survives activity recreation. The other
    // three holders are plain remember and reset on recreation: after a rotation during a send,
    // sending is false again and sentTo is null.
    val email = rememberSaveable { mutableStateOf("") }
    // sending locks the whole form. It makes the Google click return early, stops the keyboard
    // send, disables the text field and disables the button. Nothing in this composable sets it
    // back to false; the launched send blocks receive the holder.
    val sending = remember { mutableStateOf(false) }
    // A null value shows the form. A non-null value is the address the link was requested for and
    // shows the success card.
    val sentTo = remember { mutableStateOf<String?>(null) }
    // Both sign-in routes share this single error slot. Editing the field, starting either route,
    // or choosing "Use a different email" clears it.
    val inlineError = remember { mutableStateOf<String?>(null) }

    // If a session is already present at mount, finish authentication right away.
    LaunchedEffect(Unit) {
        // With a Unit key the check runs once each time the screen enters composition. A session
        // that appears later is not seen by this effect; it is only checked again on the next
        // mount.
        if (StytchSession.hasSession(context)) {
            onAuthenticated()
        }
    }

    // A three-stop top-to-bottom gradient across the full screen.
    val bgGradient = Brush.verticalGradient(
        colors = listOf(Lumina.bgBase, Lumina.bgSurface1, Lumina.bgSurface2),
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgGradient),
    ) {
        // Padding comes before widthIn, so the 380dp cap applies to the content inside the 28dp
        // side padding. The column can therefore reach 380 + 2 × 28 = 436dp overall.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 28.dp)
                .widthIn(max = 380.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.lumina_logo),
                contentDescription = "Lumina ERP",
                modifier = Modifier.size(68.dp),
            )
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = "Sign in to Lumina ERP",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Use your company Google account or work email",
                color = LuminaPalette.textMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
            Spacer(modifier = Modifier.height(32.dp))

            // Keyed on sentTo, so each switch between form and success card cross-fades. The new
            // content fades in over 300ms while the old fades out over 200ms.
            AnimatedContent(
                targetState = sentTo.value,
                transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(200)) },
                label = "auth-state",
            ) { sent ->
                if (sent != null) {
                    // This uses the lambda's sent rather than sentTo.value, so the outgoing card
                    // keeps showing its own address while it fades out.
                    SuccessCard(
                        sentTo = sent,
                        onUseDifferent = {
                            sentTo.value = null
                            inlineError.value = null
                        },
                    )
                } else {
                    // This branch is composed whenever sentTo is null, including after "Use a
                    // different email" resets it.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // ── Google Sign In button ─────────────────────────────
                        // Opens the Google OAuth URL.
                        Surface(
                            onClick = {
                                if (sending.value) return@Surface
                                focusManager.clearFocus()
                                inlineError.value = null
                                try {
                                    // Both building the URL and opening it sit inside the try, so
                                    // an exception from either becomes an inline message instead
                                    // of crashing the click handler.
                                    val url = StytchAuthClient.buildGoogleOAuthUrl()
                                    // open reports success as a Boolean. False is shown as a
                                    // missing-browser message, while thrown exceptions are handled
                                    // by the catch below.
                                    val opened = AuthTabLauncher.open(context, url)
                                    if (!opened) {
                                        inlineError.value = "No browser available to open Google sign-in."
                                    }
                                } catch (e: Exception) {
                                    // Exceptions without a message show the fallback text, e.g.
                                    // "Couldn't open Google sign-in: unknown".
                                    inlineError.value = "Couldn't open Google sign-in: ${e.message ?: "unknown"}"
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            shape = RoundedCornerShape(12.dp),
                            color = LuminaPalette.surfaceMuted,
                            border = BorderStroke(1.dp, LuminaPalette.outlineMuted),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxSize(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = "Continue with Google",
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(20.dp))

                        // ── Divider ───────────────────────────────────────────
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Both dividers take weight 1f, so they split the width left after the
                            // "or" label equally. With 300dp of width and a 40dp label, each line
                            // is 130dp.
                            HorizontalDivider(
                                modifier = Modifier.weight(1f),
                                color = LuminaPalette.surfaceRaised,
                            )
                            Text(
                                text = "  or  ",
                                color = LuminaPalette.iconMuted,
                                fontSize = 12.sp,
                            )
                            HorizontalDivider(
                                modifier = Modifier.weight(1f),
                                color = LuminaPalette.surfaceRaised,
                            )
                        }

                        Spacer(modifier = Modifier.height(20.dp))

                        // ── Magic Link form ───────────────────────────────────
                        val emailKeyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Send,
                        )
                        // The keyboard Send action re-checks blank input and sending on its own,
                        // because IME actions can fire regardless of the button's enabled state.
                        // Unlike the button, it ignores a blank address silently instead of
                        // showing an error.
                        val emailKeyboardActions = KeyboardActions(
                            onSend = {
                                val v = email.value.trim()
                                if (v.isNotBlank() && !sending.value) {
                                    focusManager.clearFocus()
                                    sending.value = true
                                    inlineError.value = null
                                    // sending is set to true before launching, so a second Send
                                    // tap while the coroutine starts already sees the lock. The
                                    // scope comes from rememberCoroutineScope, so it is cancelled
                                    // when this screen leaves composition.
                                    scope.launch(
                                        block = AuthScreenKeyboardSend(v, sentTo, inlineError, sending),
                                    )
                                }
                            },
                        )
                        // isError stays false; errors appear only in the text below the field.
                        // Every edit clears inlineError, so a stale message disappears as soon as
                        // the user starts correcting the address.
                        OutlinedTextField(
                            value = email.value,
                            onValueChange = {
                                email.value = it
                                inlineError.value = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !sending.value,
                            readOnly = false,
                            placeholder = { Text("Work email") },
                            leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
                            isError = false,
                            keyboardOptions = emailKeyboardOptions,
                            keyboardActions = emailKeyboardActions,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = Lumina.bgSurface1,
                                unfocusedContainerColor = Lumina.bgSurface1,
                                cursorColor = Lumina.glow,
                                focusedBorderColor = Lumina.glow,
                                unfocusedBorderColor = LuminaPalette.surfaceRaised,
                                focusedLeadingIconColor = Lumina.glow,
                                unfocusedLeadingIconColor = LuminaPalette.iconMuted,
                            ),
                        )

                        // While the message fades out, inlineError is already null, so orEmpty
                        // renders an empty string instead of failing on null.
                        AnimatedVisibility(visible = inlineError.value != null) {
                            Column {
                                Spacer(modifier = Modifier.height(8.dp))
                                // Shows the error from either route, for example the Google
                                // failure messages or "Enter your work email".
                                Text(
                                    text = inlineError.value.orEmpty(),
                                    color = Lumina.red,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(12.dp))

                        // The button is enabled on the untrimmed text, but the handler checks the
                        // trimmed text. Typing "   " (three spaces) enables the button; v becomes
                        // "", and the click shows "Enter your work email" instead of sending.
                        // Otherwise it follows the same steps as the keyboard action but launches
                        // AuthScreenButtonSend.
                        Button(
                            onClick = {
                                val v = email.value.trim()
                                if (v.isBlank()) {
                                    // The blank case returns before touching focus or sending, so
                                    // the field stays focused and editable.
                                    inlineError.value = "Enter your work email"
                                    return@Button
                                }
                                focusManager.clearFocus()
                                sending.value = true
                                inlineError.value = null
                                scope.launch(
                                    block = AuthScreenButtonSend(v, sentTo, inlineError, sending),
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            enabled = !sending.value && email.value.isNotBlank(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Lumina.glow,
                                contentColor = Color.White,
                                disabledContainerColor = Lumina.glow.copy(alpha = 0.35f),
                                disabledContentColor = Color.White.copy(alpha = 0.5f),
                            ),
                        ) {
                            // While sending, the label is swapped for an 18dp spinner and
                            // "Sending…"; the button is also disabled for that time.
                            if (sending.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp,
                                )
                                Spacer(modifier = Modifier.width(10.dp))
                                Text("Sending…", fontWeight = FontWeight.SemiBold)
                            } else {
                                Text(
                                    text = "Send magic link",
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        // Static hint under the form; it does not change with state.
                        Text(
                            text = "A sign-in link will be emailed to you. Tap it to open the app.",
                            color = LuminaPalette.iconMuted,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Confirmation card shown after a link request. It displays the target address and offers a way
 * back to the form through onUseDifferent.
 */
@Composable
private fun SuccessCard(
    sentTo: String,
    onUseDifferent: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // Green tint at 8% opacity for the fill and 20% for the 1dp border, with 18dp rounded corners.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = Lumina.green.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, Lumina.green.copy(alpha = 0.20f)),
    ) {
        // spacedBy(8.dp) puts 8dp between every child. The 4dp spacers below add to that, giving 8
        // + 4 + 8 = 20dp around the explanatory text.
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Outlined.MarkEmailRead,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Lumina.green,
            )
            Text(
                text = "Check your email",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "We sent a sign-in link to",
                color = LuminaPalette.textMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // This shows the already-trimmed address passed in through sentTo, not the raw field
            // text.
            Text(
                text = sentTo,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Tap the link in your email and this app will open automatically.",
                color = LuminaPalette.textMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The caller's onUseDifferent clears sentTo and inlineError but leaves email
            // unchanged, so the form returns with the previous address still filled in.
            TextButton(onClick = onUseDifferent) {
                Text("Use a different email")
            }
        }
    }
}
