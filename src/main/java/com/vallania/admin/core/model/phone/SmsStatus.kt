/*
 * Names the delivery states that a text message's status field can take.
 */
package com.vallania.admin.core.model.phone

enum class SmsStatus {
    Queued,
    Sending,
    Sent,
    Delivered,
    Read,
    Failed,
    Undelivered,
    Unknown,
}
