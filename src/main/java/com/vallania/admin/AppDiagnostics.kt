/*
 * Holds one snapshot of app, install, device, auth and signing details; every field except release
 * is a String, formatted wherever it is built.
 */
package com.vallania.admin

data class AppDiagnostics(
    val release: ReleaseIdentity,
    val versionCode: String,
    val packageName: String,
    val buildType: String,
    val packageSize: String,
    val firstInstall: String,
    val lastUpdate: String,
    val installId: String,
    val deviceKeyFingerprint: String,
    val deviceLabel: String,
    val androidVersion: String,
    val authState: String,
    val updatePath: String,
    val signerSha256: String,
    val apkSha256: String
)
