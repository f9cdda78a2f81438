/*
 * Voicemail contract: a Flow of Async list states plus suspend actions that report failure through
 * Result.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.Voicemail
import kotlinx.coroutines.flow.Flow

interface VoicemailRepository {
    fun recordings(limit: Int = 50): Flow<Async<List<Voicemail>>>
    suspend fun markPlayed(sid: String): Result<Unit>
    suspend fun delete(sid: String): Result<Unit>
}
