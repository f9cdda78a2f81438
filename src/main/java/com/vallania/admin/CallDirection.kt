/*
 * Enumerates three call directions: Incoming, Outbound and Unknown.
 */
package com.vallania.admin

enum class CallDirection { Incoming, Outbound, Unknown }
