/*
 * Immutable value holding one transcript line with its speaker, finality flag, timestamp and id.
 */
package com.vallania.admin

data class CallTranscriptEntry(
  val id: String,
  val speaker: String,
  val text: String,
  val isFinal: Boolean,
  val timestamp: Long,
)
