/*
 * Grades how well a caller was matched: Unknown, Likely or Matched.
 */
package com.vallania.admin

enum class CallerMatchKind {
    Unknown,
    Likely,
    Matched
}
