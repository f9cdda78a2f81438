/*
 * Immutable snapshot of an app update's lifecycle, version, checksum result, download progress and
 * check error, with a derived install-prompt flag.
 */
package com.vallania.admin

data class UpdateUiState(
  val lifecycle: UpdateLifecycleState = UpdateLifecycleState.Idle,
  val gateReason: UpdateInstallGateReason = UpdateInstallGateReason.None,
  val versionName: String = "",
  val versionCode: Int = 0,
  val checksumVerified: Boolean = false,
  val downloadProgress: Float = -2f,
  val checkError: String? = null,
) {
  /**
   * True only in the InstallPromptReady or VerifiedReady states; gateReason and checksumVerified
   * play no part in it.
   */
  val canPromptInstall: Boolean
    get() =
      lifecycle == UpdateLifecycleState.InstallPromptReady ||
        lifecycle == UpdateLifecycleState.VerifiedReady
}
