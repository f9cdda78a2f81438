package com.vallania.admin

import androidx.compose.ui.graphics.Color

data class ReleaseIdentity(
    val displayVersion: String,
    val technicalVersion: String,
    val releaseColor: String,
    val releaseSeries: Int,
    val releasePatch: Int,
    val releaseMicro: Int = 0,
    val versionCode: Int,
    val accentHex: String,
    val accentSecondaryHex: String,
    val gradientStartHex: String,
    val gradientEndHex: String,
    val surfaceTintHex: String,
    val borderTintHex: String,
) {
    /**
     * Each access parses the hex again through composeColor; nothing is cached.
     */
    val accentColor: Color get() = composeColor(accentHex)
    val accentSecondaryColor: Color get() = composeColor(accentSecondaryHex)
    val gradientStartColor: Color get() = composeColor(gradientStartHex)
    val gradientEndColor: Color get() = composeColor(gradientEndHex)
    val surfaceTintColor: Color get() = composeColor(surfaceTintHex)
    val borderTintColor: Color get() = composeColor(borderTintHex)

    val technicalLabel: String get() = buildString {
        if (technicalVersion.isNotBlank()) append(technicalVersion)
        // A zero or negative versionCode leaves the build part out entirely.
        if (versionCode > 0) {
            // The separator is added only when a technical version was written first; with a blank
            // version and code 42 the label is just "Build 42".
            if (isNotBlank()) append(" • ")
            append("Build ")
            append(versionCode)
        }
    }
}
