package com.vallania.admin.core.data.phone

import com.vallania.admin.core.model.phone.SmsTemplate

import kotlinx.coroutines.flow.Flow

/**
 * Reactive view + mutator on reusable SMS bodies.
 *
 * `templates` emits the merged list: built-ins first, then user-defined.
 */
interface SmsTemplateStore {
    /**
     * Built-ins come before user-defined templates in each emitted list.
     */
    fun getTemplates(): Flow<List<SmsTemplate>>
    suspend fun save(template: SmsTemplate)
    /**
     * Deleting an id that is not stored leaves the list unchanged.
     */
    suspend fun delete(id: String)
}
