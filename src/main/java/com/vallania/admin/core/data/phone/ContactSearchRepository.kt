/*
 * Declares a lookup of contacts matching phone digits, with limit defaulting to five.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.ContactMatch
import kotlinx.coroutines.flow.Flow

interface ContactSearchRepository {
    fun searchByPhone(digits: String, limit: Int = 5): Flow<Async<List<ContactMatch>>>
}
