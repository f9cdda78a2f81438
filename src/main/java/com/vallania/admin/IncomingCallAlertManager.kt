/*
 * Plays the incoming-call alert: a looping tone, which is either a bundled raw sound played
 * through MediaPlayer or the system default ringtone, plus an optional repeating vibration.
 * initialize must run first to store the application context, and startIncomingCallAlert does
 * nothing until it has. startIncomingCallAlert reads one snapshot of the settings on the main
 * dispatcher. It returns without sound when the settings cannot be read. Each start or preview
 * first calls stopIncomingCallAlert, which cancels pending coroutines and releases the player,
 * ringtone and vibrator kept in the object's fields, so a new alert replaces the old one instead
 * of stacking.
 */
package com.vallania.admin

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

object IncomingCallAlertManager {
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * SupervisorJob stops one failed playback coroutine from cancelling the scope, so later alerts
     * can still launch. Main.immediate runs the body at once when the caller is already on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Stays null until initialize runs.
     */
    private var appContext: Context? = null

    /**
     * Keeps the application context instead of the one passed in, so this long-lived object does
     * not hold an Activity.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Returns the list of available tone options for the settings UI.
     * Bundled tones live in res/raw/ and are identified by resource name.
     */
    fun availableToneOptions(): List<IncomingCallToneOption> {
        // Each bundled value must match a key in bundledResId, or playback falls back to the
        // system ringtone. The system entry's value is never read.
        return listOf(
            IncomingCallToneOption(
                source = SOURCE_SYSTEM,
                value = "",
                label = "System Default",
            ),
            IncomingCallToneOption(
                source = SOURCE_BUNDLED,
                value = "call_alert",
                label = "Lumina Classic",
            ),
            IncomingCallToneOption(
                source = SOURCE_BUNDLED,
                value = "pulse_sent",
                label = "Lumina Pulse",
            ),
            IncomingCallToneOption(
                source = SOURCE_BUNDLED,
                value = "app_ready",
                label = "Lumina Bright",
            ),
        )
    }

    fun startIncomingCallAlert() {
        val context = appContext ?: return
        // Stops any earlier alert first, so a repeated call never leaves an older player or
        // vibrator running with no reference to stop it.
        stopIncomingCallAlert()
        scope.launch {
            // first() takes a single snapshot of the settings flow. A missing container,
            // repository or flow ends the coroutine with no sound and no vibration.
            val settings = LuminaApp.appContainerOrNull
                ?.settingsRepository?.settings?.first() ?: return@launch

            val selection = IncomingCallToneOption(
                source = settings.incomingCallRingtoneSource,
                value = settings.incomingCallRingtoneValue,
                label = settings.incomingCallRingtoneLabel,
            )

            playSelection(context, selection)

            // Vibration starts only after playSelection returns, and only when vibrateOnRing is
            // set.
            if (settings.vibrateOnRing) {
                startVibration(context)
            }
        }
    }

    fun stopIncomingCallAlert() {
        // Cancels coroutines that have not reached playback yet, such as one still waiting on the
        // settings flow, so they cannot start sound after the stop.
        scope.coroutineContext.cancelChildren()
        ringtone?.stop()
        ringtone = null
        // The player is released and the field nulled, so a later stop never touches a released
        // player.
        mediaPlayer?.apply {
            stop()
            release()
        }
        mediaPlayer = null
        vibrator?.cancel()
        vibrator = null
    }

    /**
     * Plays the given option without reading settings and without vibrating. It keeps sounding
     * until stopIncomingCallAlert runs, except the system tone below API 28, which plays once.
     */
    fun previewSelection(context: Context, selection: IncomingCallToneOption) {
        stopIncomingCallAlert()
        scope.launch {
            playSelection(context.applicationContext, selection)
        }
    }

    @Suppress("DEPRECATION")
    private fun playSelection(context: Context, selection: IncomingCallToneOption) {
        // Any source other than bundled, including system or an unknown string, plays the system
        // default ringtone.
        when (selection.source) {
            SOURCE_BUNDLED -> {
                val resId = bundledResId(selection.value)
                // An unknown name falls back to the system ringtone. If MediaPlayer.create returns
                // null, mediaPlayer is left null and nothing plays, with no fallback.
                if (resId != null) {
                    // The attributes go in before the player is prepared, so the tone plays as a ringtone.
                    mediaPlayer = MediaPlayer.create(
                        context,
                        resId,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                        context.getSystemService(AudioManager::class.java).generateAudioSessionId(),
                    )?.apply {
                        isLooping = true
                        start()
                    }
                } else {
                    playSystemDefault(context)
                }
            }
            else -> playSystemDefault(context)
        }
    }

    @Suppress("DEPRECATION")
    private fun playSystemDefault(context: Context) {
        // If getDefaultUri returns null, the generic default-ringtone setting URI is used instead.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: Settings.System.DEFAULT_RINGTONE_URI
        ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
            // Ringtone looping is available only from API 28. Before that the tone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isLooping = true
            }
            // Set before play() so the sound uses ringtone usage.
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            play()
        }
    }

    private fun startVibration(context: Context) {
        // VibratorManager exists from API 31, and older versions fetch the Vibrator service
        // directly. A failed cast leaves vibrator null, and vibration is then skipped.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

        // Pattern: no delay, then three 300 ms buzzes separated by 200 ms pauses. Repeat index 0
        // restarts it every 1300 ms until cancel() is called.
        val effect = VibrationEffect.createWaveform(longArrayOf(0L, 300L, 200L, 300L, 200L, 300L), 0)
        @Suppress("DEPRECATION")
        vibrator?.vibrate(effect)
    }

    /**
     * Maps a resource name to a raw resource ID. Returns null for
     * unknown names.
     */
    private fun bundledResId(value: String): Int? = when (value) {
        "call_alert" -> R.raw.call_alert
        "pulse_sent" -> R.raw.pulse_sent
        "app_ready" -> R.raw.app_ready
        else -> null
    }

    /**
     * playSelection compares the stored source string with SOURCE_BUNDLED, so saved settings must
     * use this exact text.
     */
    private const val SOURCE_BUNDLED = "bundled"
    private const val SOURCE_SYSTEM = "system"
}
