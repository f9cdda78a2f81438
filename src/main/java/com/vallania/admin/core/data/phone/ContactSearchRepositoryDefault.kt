/*
 * Searches contacts by phone digits over HTTP and reports progress as a flow of Async states.
 * Short input gives an immediate empty success; otherwise Loading comes first, then Success with
 * the mapped matches or Error with a generic message.
 */
package com.vallania.admin.core.data.phone

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.model.phone.ContactMatch
import com.vallania.admin.core.network.LuminaHttpClient
import com.vallania.admin.core.network.toJsonObjectList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.net.URLEncoder

/** Talks to `GET /api/hubspot/search/contacts?phone={digits}&limit={n}`. */
class ContactSearchRepositoryDefault(private val http: LuminaHttpClient) : ContactSearchRepository {

    override fun searchByPhone(digits: String, limit: Int): Flow<Async<List<ContactMatch>>> = flow {
        // Input under three characters skips the network with no Loading, so "12" emits only an
        // empty Success.
        if (digits.isBlank() || digits.length < 3) {
            emit(Async.Success(emptyList()))
            return@flow
        }
        emit(Async.Loading())
        runCatching {
            // Encoding stops characters such as "+" or "&" from splitting the query string.
            val enc = URLEncoder.encode(digits, "UTF-8")
            val obj = http.getJson("/api/hubspot/search/contacts?phone=$enc&limit=$limit")
            // Older responses carry the matches under "leads" instead of "results".
            val arr = obj.optJSONArray("results") ?: obj.optJSONArray("leads")
            // An exception from the request or the mapping ends up in onFailure below.
            arr.toJsonObjectList().map { it.toContactMatch() }
        }
            .onSuccess { emit(Async.Success(it)) }
            .onFailure { emit(Async.Error(it, UiMessage("err.generic"))) }
    }
}
