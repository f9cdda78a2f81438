package com.vallania.admin.core.model.phone

import kotlinx.serialization.Serializable

/**
 * SMS 템플릿.
 */
@Serializable
data class SmsTemplate(
    val id: String,
    val title: String,
    val body: String,
    val builtIn: Boolean = false,
)
