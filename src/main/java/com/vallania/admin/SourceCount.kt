/*
 * Holds an integer count for one source string, compared by value.
 */
package com.vallania.admin

internal data class SourceCount(val source: String, val count: Int)
