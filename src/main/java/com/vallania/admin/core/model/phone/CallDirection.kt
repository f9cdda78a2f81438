/*
 * Enumerates three call directions: inbound, outbound and Unknown.
 */
package com.vallania.admin.core.model.phone

enum class CallDirection {
    Inbound, Outbound, Unknown
}
