package com.vallania.admin

import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Telecom ConnectionService of the phone account that CallManager registers. Telecom asks it for
 * the connection of each incoming call that CallManager reports; answering, rejecting and hanging
 * up in the system call UI go to [CallManager]. Each connection follows the call's state in
 * [CallSessionStore], so answering or ending it anywhere else reaches Telecom too.
 */
class LuminaConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ): Connection {
        val extras = request.extras
        return LuminaConnection().apply {
            // A call with no "from" extra still gets an address, an empty tel: number, and a null
            // display name.
            setAddress(Uri.fromParts("tel", extras?.getString("from") ?: "", null), TelecomManager.PRESENTATION_ALLOWED)
            setCallerDisplayName(extras?.getString("from"), TelecomManager.PRESENTATION_ALLOWED)
            // The connection starts ringing, so Telecom treats it as an incoming call waiting for
            // an answer.
            setRinging()
        }
    }

    private class LuminaConnection : Connection() {
        /**
         * Collection runs on the main thread. close cancels it, so a disconnected connection stops
         * following the store.
         */
        private val scope = MainScope()

        init {
            scope.launch {
                CallSessionStore.state.collect {
                    when {
                        // Repeated Connecting or Connected states call setActive only once, while
                        // the connection is not yet active.
                        it.phase == CallConnectionPhase.Connecting || it.phase == CallConnectionPhase.Connected ->
                            if (state != STATE_ACTIVE) setActive()
                        // An Idle stage ends the connection with CallManager's cause, so a call
                        // ended outside the system UI also leaves Telecom.
                        it.stage == CallWorkspaceStage.Idle -> close(DisconnectCause(CallManager.endCause))
                    }
                }
            }
        }

        override fun onAnswer() {
            CallManager.answerCall()
            setActive()
        }

        override fun onReject() {
            CallManager.rejectCall()
            close(DisconnectCause(DisconnectCause.REJECTED))
        }

        override fun onDisconnect() {
            CallManager.hangUp()
            close(DisconnectCause(DisconnectCause.LOCAL))
        }

        /**
         * Collection is cancelled first, so no later state calls setActive or close on a destroyed
         * connection.
         */
        private fun close(cause: DisconnectCause) {
            scope.cancel()
            setDisconnected(cause)
            destroy()
        }
    }
}
