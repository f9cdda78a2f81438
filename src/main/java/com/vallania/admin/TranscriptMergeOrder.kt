/*
 * Orders entries by ascending timestamp alone; equal timestamps compare equal regardless of id.
 */
package com.vallania.admin

import kotlin.comparisons.compareValues

class TranscriptMergeOrder : Comparator<CallTranscriptEntry> {
    override fun compare(a: CallTranscriptEntry, b: CallTranscriptEntry): Int {
    return compareValues(a.timestamp, b.timestamp)
  }
}
