/*
 * Produces and registers a per-install device identity: a random install ID kept in private shared
 * preferences, plus an RSA key pair in the Android keystore whose public key and SHA-256
 * fingerprint are attached when they can be read. getOrCreate builds the identity and falls back
 * to an install-only one when the keystore fails. ensureRegistered posts the identity to the
 * server and, when the response carries a challenge, signs it with signChallenge and posts the
 * signature for verification. bindTelemetry and clearTelemetry add and remove the matching RUM
 * global attributes.
 */
package com.vallania.admin

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumActionType
import com.datadog.android.rum.RumErrorSource
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.util.UUID
import org.json.JSONObject

internal object DeviceIdentityManager {
  private const val PREFS = "lumina_device_identity"
  private const val KEY_INSTALL_ID = "install_id"
  private const val KEY_ALIAS = "lumina_device_identity_v1"
  private const val TAG = "Lumina/DeviceIdentity"

  /**
   * Always logs the stage locally, but sends a RUM custom action only when Datadog is initialized.
   * The detail attribute is left out when blank, and runCatching swallows any failure in the RUM
   * call.
   */
  private fun trackStage(stage: String, detail: String? = null) {
    val message = buildString {
      append(stage)
      if (!detail.isNullOrBlank()) {
        append(": ")
        append(detail)
      }
    }
    Log.d(TAG, message)
    if (!Datadog.isInitialized()) return
    runCatching {
      GlobalRumMonitor.get().addAction(
        RumActionType.CUSTOM,
        "device.identity.$stage",
        buildMap {
          put("lumina.device.identity.stage", stage)
          if (!detail.isNullOrBlank()) put("lumina.device.identity.detail", detail)
        },
      )
    }
  }

  private fun trackFailure(stage: String, error: Throwable, detail: String? = null) {
    val suffix = detail?.let { " ($it)" } ?: ""
    Log.w(TAG, "$stage failed$suffix: ${error::class.java.simpleName}: ${error.message}")
    if (!Datadog.isInitialized()) return
    runCatching {
      // When the throwable has no message, the reported text is its simple class name plus the
      // stage, for example "IOException during challenge_sign".
      GlobalRumMonitor.get().addError(
        error.message ?: "${error::class.java.simpleName} during $stage",
        RumErrorSource.SOURCE,
        error,
        buildMap {
          put("lumina.device.identity.stage", stage)
          put("lumina.device.identity.error_type", error::class.java.simpleName)
          if (!detail.isNullOrBlank()) put("lumina.device.identity.detail", detail)
        },
      )
    }
  }

  /**
   * Builds the identity without key material: publicKeySpki and keyFingerprint are empty strings,
   * and callers test them with isBlank to tell install-only from key-backed. The label joins the
   * non-blank manufacturer and model, so "Google" and "Pixel 7" give "Google Pixel 7". It falls
   * back to "Android device" when both are blank.
   */
  private fun baseIdentity(installId: String): DeviceIdentity {
    val label = listOf(Build.MANUFACTURER, Build.MODEL)
      .filter { it.isNotBlank() }
      .joinToString(" ")
      .ifBlank { "Android device" }
    return DeviceIdentity(
      installId = installId,
      publicKeySpki = "",
      keyFingerprint = "",
      deviceLabel = label,
      manufacturer = Build.MANUFACTURER.orEmpty(),
      model = Build.MODEL.orEmpty(),
      androidVersion = Build.VERSION.RELEASE.orEmpty(),
    )
  }

  fun getOrCreate(context: Context): DeviceIdentity {
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The install ID is created on the first call and persisted with apply, so later calls read
    // back the same value.
    val installId = prefs.getString(KEY_INSTALL_ID, null) ?: UUID.randomUUID().toString().also { newId ->
      prefs.edit().putString(KEY_INSTALL_ID, newId).apply()
      trackStage("install_id_created")
    }
    val baseIdentity = baseIdentity(installId)

    return runCatching {
      trackStage("keystore_open")
      // load(null) must run before the AndroidKeyStore can be queried.
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      // The key pair is generated only when the alias is absent. Later calls reuse the same key,
      // so the fingerprint stays stable between calls.
      if (!keyStore.containsAlias(KEY_ALIAS)) {
        trackStage("keypair_generating")
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        generator.initialize(
          KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
          )
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .setKeySize(2048)
            .setUserAuthenticationRequired(false)
            .build(),
        )
        generator.generateKeyPair()
        trackStage("keypair_generated")
      }

      // The public key comes from the certificate stored under the alias. Its encoded bytes are
      // the ones hashed for the fingerprint and Base64-encoded for the payload.
      val cert = keyStore.getCertificate(KEY_ALIAS)
      val publicKey = cert?.publicKey
      val spki = publicKey?.encoded
      if (cert != null && spki != null) {
        // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest gives a
        // 64-character fingerprint.
        val keyFingerprint = MessageDigest.getInstance("SHA-256").digest(spki)
          .joinToString("") { "%02x".format(it) }
        trackStage("identity_ready", "key-backed")
        baseIdentity.copy(
          publicKeySpki = Base64.encodeToString(spki, Base64.NO_WRAP),
          keyFingerprint = keyFingerprint,
        )
      } else {
        // A missing certificate or encoding yields the install-only identity without recording a
        // failure.
        baseIdentity
      }
    }.getOrElse {
      // Keystore or key generation errors are reported and turned into the install-only identity
      // instead of reaching the caller.
      trackFailure("identity_ready", it, "falling back to install-only identity")
      baseIdentity
    }
  }

  /**
   * Returns the Base64 SHA256withRSA signature of the challenge's UTF-8 bytes. It returns null
   * when no private key exists under the alias or when signing throws. The early return null for a
   * missing key skips both the success and the failure tracking.
   */
  fun signChallenge(challenge: String): String? {
    return runCatching {
      trackStage("challenge_sign_start")
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      val privateKey = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey ?: return null
      Signature.getInstance("SHA256withRSA").run {
        initSign(privateKey)
        update(challenge.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(sign(), Base64.NO_WRAP)
      }.also { trackStage("challenge_sign_success") }
    }.getOrElse {
      trackFailure("challenge_sign", it)
      null
    }
  }

  /**
   * The identity is always registered, even in install-only mode, in which case the key fields are
   * sent as empty strings.
   */
  suspend fun ensureRegistered(context: Context): DeviceIdentity {
    val identity = getOrCreate(context)
    val registration = JSONObject()
      .put("installId", identity.installId)
      .put("publicKeySpki", identity.publicKeySpki)
      .put("keyFingerprint", identity.keyFingerprint)
      .put("deviceLabel", identity.deviceLabel)
      .put("manufacturer", identity.manufacturer)
      .put("model", identity.model)
      .put("androidVersion", identity.androidVersion)
      .put("appVersionCode", BuildConfig.VERSION_CODE)
      .put("appVersionName", BuildConfig.VERSION_NAME)
      .put("appDisplayVersion", BuildConfig.RELEASE_DISPLAY_VERSION)
      .put("appTechnicalVersion", BuildConfig.RELEASE_TECHNICAL_VERSION)
    trackStage("register_start", if (identity.keyFingerprint.isBlank()) "install-only" else "key-backed")
    // Unlike the other methods, errors here propagate to the caller.
    val registerResponse = ApiClient.post("/api/mobile/device/register", registration, true)
    trackStage("register_success")
    val challenge = registerResponse.optString("challenge")
    // optString gives an empty string when the challenge is absent. In that case nothing is
    // signed, verified or tracked.
    val signature = if (challenge.isNotBlank()) signChallenge(challenge) else null
    if (challenge.isNotBlank() && !signature.isNullOrBlank()) {
      trackStage("verify_start")
      val verification = JSONObject()
        .put("installId", identity.installId)
        .put("signature", signature)
      ApiClient.post("/api/mobile/device/verify", verification, true)
      trackStage("verify_success")
    } else if (challenge.isNotBlank()) {
      trackStage("verify_skipped", "no signature available")
    }
    return identity
  }

  /**
   * Any failure, whether from getOrCreate or the RUM monitor, is only reported and never thrown.
   */
  fun bindTelemetry(context: Context) {
    runCatching {
      val identity = getOrCreate(context)
      GlobalRumMonitor.get().addAttribute("lumina.install_id", identity.installId)
      GlobalRumMonitor.get().addAttribute("lumina.device_label", identity.deviceLabel)
      GlobalRumMonitor.get().addAttribute("lumina.device_model", identity.model)
      GlobalRumMonitor.get().addAttribute(
        "lumina.device_identity.mode",
        if (identity.keyFingerprint.isBlank()) "install_only" else "key_backed",
      )
      trackStage("telemetry_bound")
    }.onFailure { trackFailure("telemetry_bind", it) }
  }

  /**
   * Removes the same four attribute keys that bindTelemetry sets. Unlike the other methods, it is
   * not wrapped in runCatching and not gated on Datadog initialization.
   */
  fun clearTelemetry() {
    GlobalRumMonitor.get().removeAttribute("lumina.install_id")
    GlobalRumMonitor.get().removeAttribute("lumina.device_label")
    GlobalRumMonitor.get().removeAttribute("lumina.device_model")
    GlobalRumMonitor.get().removeAttribute("lumina.device_identity.mode")
  }
}
