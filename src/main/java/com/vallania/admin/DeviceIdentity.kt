/*
 * Value type tying an install ID, public key and its fingerprint to a device label, manufacturer,
 * model and Android version.
 */
package com.vallania.admin

data class DeviceIdentity(
    val installId: String,
    val publicKeySpki: String,
    val keyFingerprint: String,
    val deviceLabel: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String
)
