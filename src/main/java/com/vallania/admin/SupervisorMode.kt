/*
 * Each mode pairs a lowercase wire string with a display label, and Monitor and Coach display
 * labels that differ from their wire names.
 */
package com.vallania.admin

/** Supervisor intervention modes. */
internal enum class SupervisorMode(val wire: String, val display: String) {
    Monitor(wire = "monitor", display = "Listen"),
    Coach(wire = "coach", display = "Whisper"),
    Barge(wire = "barge", display = "Barge"),
}
