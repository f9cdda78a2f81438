/*
 * Fetches CRM leads, stages and lead details over the API and mirrors each successful result into
 * an offline cache scoped to the lowercased session email. When a request throws, the same calls
 * rebuild the answer from that cache. The extension functions turn JSON into stage lists and cache
 * entities on the way in, and turn cached rows back into the same shapes on the way out. Cached
 * lead pages are filtered, sorted with the LeadsBy comparators and paged locally to mirror the
 * server query. Nothing is cached without an owner email or a DAO, and in that case errors
 * propagate.
 */
package com.vallania.admin.crm

import com.vallania.admin.ApiClient
import com.vallania.admin.SessionStore
import com.vallania.admin.data.CachedContactEntity
import com.vallania.admin.data.CachedCrmStageEntity
import com.vallania.admin.data.CachedLeadDetailEntity
import com.vallania.admin.data.CachedLeadEntity
import com.vallania.admin.data.OfflineCacheDao
import org.json.JSONArray
import org.json.JSONObject

/**
 * Walks by index; getJSONObject throws if any element is not an object.
 */
fun JSONArray.toObjectList(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONArray.toStageList(): List<CrmStage> = toObjectList().map {
    // A missing sequence becomes 999, so unnumbered stages sort after numbered ones; sortedBy is
    // stable, so ties keep server order.
    CrmStage(it.optInt("id"), it.optString("name"), it.optInt("sequence", 999), it.optString("color", "#3B82F6"))
}.sortedBy { it.sequence }

/**
 * The owner email is part of each cached stage row, so every user's stages stay separate.
 */
fun CrmStage.toCachedStage(ownerEmail: String) = CachedCrmStageEntity(ownerEmail, id, name, sequence, color)
fun CachedCrmStageEntity.toStage() = CrmStage(stageId, name, sequence, color)

/** Safely reads a JSON string field — returns "" for JSON null or missing keys. */
private fun JSONObject.safeStr(key: String): String {
    if (isNull(key)) return ""
    // opt returns non-string values as their text, so a number 42 becomes "42"; takeIf also turns
    // a literal "null" string into "".
    return opt(key)?.toString().orEmpty().takeIf { it != "null" } ?: ""
}

/**
 * updatedAt is the local cache time, not a server timestamp; payload keeps the full JSON so cached
 * pages can be returned unchanged.
 */
fun JSONObject.toCachedLead(ownerEmail: String): CachedLeadEntity {
    val phone = safeStr("phone")
    return CachedLeadEntity(
        ownerEmail = ownerEmail,
        leadId = optInt("id"),
        title = safeStr("title"),
        contactName = safeStr("contact_name"),
        companyName = safeStr("company_name"),
        phone = phone,
        normalizedPhone = phone.filter(Char::isDigit),
        email = safeStr("email"),
        stageId = optInt("stage_id").takeIf { it > 0 },
        priority = optInt("priority", 0),
        expectedRevenue = optDouble("expected_revenue", 0.0),
        updatedAt = System.currentTimeMillis(),
        payload = toString(),
    )
}

/**
 * Yields at most one contact; the list is empty when contact_id is missing or not positive.
 */
fun JSONObject.toLeadContacts(ownerEmail: String): List<CachedContactEntity> {
    val contactId = optInt("contact_id", 0)
    if (contactId <= 0) return emptyList()
    val phone = safeStr("phone")
    return listOf(
        CachedContactEntity(
            ownerEmail = ownerEmail,
            contactId = contactId,
            name = safeStr("contact_name"),
            companyName = safeStr("company_name"),
            phone = phone,
            normalizedPhone = phone.filter(Char::isDigit),
            email = safeStr("email"),
            updatedAt = System.currentTimeMillis(),
            payload = toString(),
        )
    )
}

/**
 * With a null cacheDao, every cache write is skipped and each fallback rethrows the original
 * error.
 */
class CrmRepository(private val cacheDao: OfflineCacheDao?) : CrmDataRepository {
    /**
     * Once set, it is reused for the life of this instance; nothing in this class clears it.
     */
    private var cachedCurrentUserId: Int? = null

    /**
     * Checks the memo, then the session, then the me endpoint, and returns null if none gives a
     * positive id.
     */
    override suspend fun getCurrentUserId(): Int? {
        cachedCurrentUserId?.let { return it }
        SessionStore.state.value.userId?.takeIf { it > 0 }?.let {
            cachedCurrentUserId = it
            return it
        }

        val me = ApiClient.get("/api/pulse/me")
        return me.optJSONObject("user")?.optInt("id", 0)?.takeIf { it > 0 }?.also {
            cachedCurrentUserId = it
        }
    }

    override suspend fun loadLeadBundle(leadId: Int): LeadBundle {
        val owner = currentOwnerEmail()
        // The cache write sits inside the try, so a failed write also sends control to the
        // fallback.
        return try {
            val leadResponse = ApiClient.get("/api/crm/leads/$leadId")
            val stagesResponse = ApiClient.get("/api/crm/stages")
            LeadBundle(
                leadResponse.optJSONObject("lead") ?: leadResponse,
                (leadResponse.optJSONArray("notes") ?: JSONArray()).toObjectList(),
                (leadResponse.optJSONArray("activities") ?: JSONArray()).toObjectList(),
                (stagesResponse.optJSONArray("stages") ?: JSONArray()).toStageList()
            ).also { bundle -> owner?.let { cacheLeadBundle(it, bundle) } }
        } catch (error: Throwable) {
            // The fallback needs an owner, a cached detail and cached stages; if any is missing,
            // the original error is rethrown.
            val ownerValue = owner ?: throw error
            loadCachedLeadBundle(ownerValue, leadId) ?: throw error
        }
    }

    override suspend fun createActivity(draft: CrmActivityDraft) {
        // Activities are always assigned to the current user; without a user id, error() throws
        // IllegalStateException.
        val assignedTo = getCurrentUserId() ?: error("Current user id unavailable")
        val body = JSONObject()
            .put("lead_id", draft.leadId)
            .put("type", draft.type)
            .put("summary", draft.summary)
            .put("assigned_to", assignedTo)
            .apply {
                // Blank optional fields are left out of the body rather than sent empty.
                draft.dueDate?.takeIf(String::isNotBlank)?.let { put("due_date", it) }
                draft.note?.takeIf(String::isNotBlank)?.let { put("note", it) }
            }
        ApiClient.post("/api/crm/activities", body)
    }

    override suspend fun loadStages(): List<CrmStage> {
        val owner = currentOwnerEmail()
        return try {
            (ApiClient.get("/api/crm/stages").optJSONArray("stages") ?: JSONArray()).toStageList().also { stages ->
                owner?.let { cacheDao?.upsertStages(stages.map { stage -> stage.toCachedStage(it) }) }
            }
        } catch (error: Throwable) {
            // An empty cache counts as a failure, so the original error is rethrown instead of an
            // empty stage list.
            val cached = owner?.let { cacheDao?.getStages(it) }?.map { it.toStage() }.orEmpty()
            if (cached.isNotEmpty()) cached else throw error
        }
    }

    override suspend fun loadLeadPage(limit: Int, offset: Int, sortField: String, sortOrder: String, search: String, stageId: Int?): LeadPage {
        val owner = currentOwnerEmail()
        return try {
            // search and stage_id are sent only when set, so the server applies no filter for them
            // otherwise.
            val query = buildMap {
                put("limit", limit.toString())
                put("offset", offset.toString())
                put("sort", sortField)
                put("order", sortOrder)
                if (search.isNotBlank()) put("search", search)
                stageId?.let { put("stage_id", it.toString()) }
            }
            val response = ApiClient.get("/api/crm/leads${ApiClient.queryString(query)}")
            val leads = (response.optJSONArray("leads") ?: JSONArray()).toObjectList()
            // Only the fetched page is upserted, so offline coverage grows with the pages that
            // have been viewed.
            owner?.let { cacheDao?.upsertLeads(leads.map { lead -> lead.toCachedLead(it) }) }
            // When the response has no total, the page size is used.
            LeadPage(leads, response.optInt("total", leads.size))
        } catch (error: Throwable) {
            val cachedLeads = owner?.let { cacheDao?.getLeads(it) }.orEmpty()
            if (cachedLeads.isEmpty()) {
                throw error
            }
            // Filters by stage, then by a case-insensitive substring match on title, contact,
            // company, phone or email.
            val filtered = cachedLeads
                .filter { lead -> stageId == null || lead.stageId == stageId }
                .filter { lead ->
                    search.isBlank() || listOf(lead.title, lead.contactName, lead.companyName, lead.phone, lead.email)
                        .any { value -> value.contains(search, ignoreCase = true) }
                }
                .sortedWith(cachedLeadComparator(sortField, sortOrder))
            // Pages after filtering, and the total is the filtered count: 25 matches with offset
            // 20 and limit 10 give 5 leads and total 25.
            LeadPage(
                filtered
                    .drop(offset)
                    .take(limit)
                    .map { JSONObject(it.payload) },
                filtered.size
            )
        }
    }

    /**
     * Both date fields use the cache time, since no creation time is cached; unknown fields fall
     * back to the default order. Only "asc" in any case keeps ascending order; any other value
     * reverses it, so the default "desc" puts the latest cached rows first.
     */
    private fun cachedLeadComparator(sortField: String, sortOrder: String): Comparator<CachedLeadEntity> =
        when (sortField) {
            "expected_revenue" -> LeadsByExpectedRevenue()
            "priority" -> LeadsByPriority()
            "title" -> LeadsByTitle()
            "updated_at", "created_at" -> LeadsByUpdatedAt()
            else -> LeadsByDefaultOrder()
        }.let { base: Comparator<CachedLeadEntity> ->
            if (sortOrder.equals("asc", ignoreCase = true)) base else base.reversed()
        }

    /**
     * Writes the lead row, its detail, the stages and the derived contact; it does nothing without
     * a DAO.
     */
    private suspend fun cacheLeadBundle(owner: String, bundle: LeadBundle) {
        val dao = cacheDao ?: return
        dao.upsertLeads(listOf(bundle.lead.toCachedLead(owner)))
        dao.upsertLeadDetail(
            CachedLeadDetailEntity(
                owner,
                bundle.lead.optInt("id"),
                bundle.lead.toString(),
                JSONArray(bundle.notes).toString(),
                JSONArray(bundle.activities).toString(),
                System.currentTimeMillis()
            )
        )
        dao.upsertStages(bundle.stages.map { it.toCachedStage(owner) })
        dao.upsertContacts(bundle.lead.toLeadContacts(owner))
    }

    /**
     * Returns null when the DAO, the cached detail or the cached stages are missing, so the caller
     * rethrows.
     */
    private suspend fun loadCachedLeadBundle(owner: String, leadId: Int): LeadBundle? {
        val dao = cacheDao ?: return null
        val cachedLead = dao.getLeadDetail(owner, leadId) ?: return null
        val cachedStages = dao.getStages(owner).map { it.toStage() }
        if (cachedStages.isEmpty()) return null
        return LeadBundle(
            lead = JSONObject(cachedLead.leadPayload),
            notes = JSONArray(cachedLead.notesPayload).toObjectList(),
            activities = JSONArray(cachedLead.activitiesPayload).toObjectList(),
            stages = cachedStages
        )
    }

    /**
     * Trimming and lowercasing let emails that differ only in case or spacing share one cache.
     */
    private fun currentOwnerEmail(): String? =
        SessionStore.state.value.email?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
}
