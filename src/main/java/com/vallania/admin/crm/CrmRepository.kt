package com.vallania.admin.crm

import com.vallania.admin.data.CachedContactEntity
import com.vallania.admin.data.CachedCrmStageEntity
import com.vallania.admin.data.CachedLeadEntity
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.toObjectList(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * Stages missing "sequence" get 999, which sorts them after the ordered ones; sortedBy is stable,
 * so ties keep server order.
 */
fun JSONArray.toStageList(): List<CrmStage> = toObjectList().map {
    CrmStage(it.optInt("id"), it.optString("name"), it.optInt("sequence", 999), it.optString("color", "#3B82F6"))
}.sortedBy { it.sequence }

fun CrmStage.toCachedStage(ownerEmail: String) = CachedCrmStageEntity(ownerEmail, id, name, sequence, color)
fun CachedCrmStageEntity.toStage() = CrmStage(stageId, name, sequence, color)

/** Safely reads a JSON string field — returns "" for JSON null or missing keys. */
private fun JSONObject.safeStr(key: String): String {
    if (isNull(key)) return ""
    // opt can return JSONObject.NULL, whose toString is "null"; this maps that text to "" as well.
    return opt(key)?.toString().orEmpty().takeIf { it != "null" } ?: ""
}

/**
 * stageId 0 or missing becomes null, and updatedAt is the local receive time rather than a server
 * value.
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
        dialablePhone = phone.filter(Char::isDigit),
        email = safeStr("email"),
        stageId = optInt("stage_id").takeIf { it > 0 },
        priority = optInt("priority", 0),
        expectedRevenue = optDouble("expected_revenue", 0.0),
        updatedAt = System.currentTimeMillis(),
        rawJson = toString(),
    )
}

/**
 * Returns at most one contact, and none when contact_id is missing, zero or negative.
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
            dialablePhone = phone.filter(Char::isDigit),
            email = safeStr("email"),
            updatedAt = System.currentTimeMillis(),
            rawJson = toString(),
        )
    )
}
