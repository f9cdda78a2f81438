/*
 * Names the call phases, declared in order from Idle to Ended.
 */
package com.vallania.admin

enum class CallConnectionPhase { Idle, Dialing, Ringing, Connecting, Connected, Disconnecting, Finalizing, Ended }
