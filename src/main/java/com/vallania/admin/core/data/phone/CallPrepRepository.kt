/*
 * Declares a lookup that prepares notes before calling a contact at a phone number.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.CallPrep
import kotlinx.coroutines.flow.Flow

interface CallPrepRepository {
    fun prep(contactId: String, phone: String): Flow<Async<CallPrep>>
}
