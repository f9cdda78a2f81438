package com.vallania.admin

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Where the in-app update stands, from the check through the download to the install prompt. */
enum class UpdateLifecycleState { Idle, Available, CheckFailed, Downloading, Deferred, VerifiedReady, InstallPromptReady }

/** Why installing now would interrupt the user; [None] when nothing holds the install back. */
enum class UpdateInstallGateReason { None, SupervisorSession, IncomingCall, ActiveCall, PostCallReview }

/** Process-wide [UpdateUiState] that UpdateManager moves through its steps and the update UI observes. */
object UpdateStateStore {
    /**
     * Starts from the default UpdateUiState. update applies each change atomically, so concurrent
     * marks do not lose writes.
     */
    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    fun markAvailable(versionName: String, versionCode: Int) = _state.update {
        // Clears checkError so a failure from an earlier check does not linger once an update is
        // found.
        it.copy(lifecycle = UpdateLifecycleState.Available, versionName = versionName, versionCode = versionCode, checkError = null)
    }

    fun markCheckFailed(message: String) = _state.update {
        // Version fields from an earlier markAvailable are kept; only lifecycle and checkError
        // change.
        it.copy(lifecycle = UpdateLifecycleState.CheckFailed, checkError = message)
    }

    fun markDownloading(progress: Float) = _state.update {
        it.copy(lifecycle = UpdateLifecycleState.Downloading, downloadProgress = progress)
    }

    /** The install waits for [reason] (a call workflow) to end. */
    fun defer(reason: UpdateInstallGateReason) = _state.update {
        it.copy(lifecycle = UpdateLifecycleState.Deferred, gateReason = reason)
    }

    fun markInstallPromptReady() = _state.update {
        // gateReason returns to None, since nothing holds the install back once the prompt is
        // ready.
        it.copy(lifecycle = UpdateLifecycleState.InstallPromptReady, gateReason = UpdateInstallGateReason.None)
    }
}
