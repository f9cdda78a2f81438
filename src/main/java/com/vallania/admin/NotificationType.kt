package com.vallania.admin

/** High-level notification categories. */
enum class NotificationType { MISSED_CALL, VOICEMAIL, PULSE_UNREAD, CRM_ACTIVITY, AUDIT_LOG }
