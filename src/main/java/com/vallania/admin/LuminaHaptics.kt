package com.vallania.admin

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.staticCompositionLocalOf

/** The design system's haptic vocabulary, played on the device's vibrator. */
class LuminaHaptics(private val context: Context) {

    /**
     * The vibrator is looked up on every call. A missing VibratorManager gives null, and every
     * effect is then skipped.
     */
    private val vibrator: Vibrator?
        get() = context.getSystemService(VibratorManager::class.java)?.defaultVibrator

    /** A light tick, as a finger meets glass: button presses. */
    fun glassTap() {
        // A 12 ms pulse at amplitude 90 of 255.
        vibrator?.vibrate(VibrationEffect.createOneShot(12, 90))
    }

    /** A fading triple pulse, as a ripple spreading: an overlay appearing. */
    fun liquidRipple() {
        // Timings alternate off and on: pulses of 14, 10 and 6 ms at amplitudes 140, 90 and 40,
        // with 40 ms gaps, 110 ms in all. A repeat index of -1 plays it once.
        vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 14, 40, 10, 40, 6), intArrayOf(0, 140, 0, 90, 0, 40), -1))
    }
}

val LocalLuminaHaptics = staticCompositionLocalOf { LuminaHaptics(LuminaApp.instance) }
