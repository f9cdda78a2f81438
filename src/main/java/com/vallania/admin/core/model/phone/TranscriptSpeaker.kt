/*
 * Defines three fixed speaker labels for transcripts: Agent, Caller and Unknown.
 */
package com.vallania.admin.core.model.phone

enum class TranscriptSpeaker { Agent, Caller, Unknown }
