package com.vallania.admin.profile

import com.vallania.admin.normalizeTwilioPhone
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "Lumina/ProfileRepo"

internal fun JSONObject.toProfile(): Profile = Profile(
    id = optInt("id"),
    email = optStringSafe("email"),
    name = optStringSafe("name"),
    role = optStringSafe("role").ifBlank { "member" },
    title = optStringSafe("title"),
    phone = normalizeTwilioPhone(optStringSafe("phone")).orEmpty(),
    timezone = optStringSafe("timezone"),
    bio = optStringSafe("bio"),
    avatarColor = optStringSafe("avatarColor").ifBlank { "#3B82F6" },
    avatarUrl = optStringSafe("avatarUrl"),
    statusEmoji = optStringSafe("statusEmoji"),
    statusText = optStringSafe("statusText"),
    createdAt = optStringSafe("createdAt"),
)

internal fun JSONArray.toPhoneOptions(
    assignedPhone: String?,
    teamMembers: List<TeamMember>,
): List<PhoneOption> {
    val options = mutableListOf<PhoneOption>()
    val seen = linkedSetOf<String>()
    for (index in 0 until length()) {
        val row = getJSONObject(index)
        val phone = normalizeTwilioPhone(row.optStringSafe("phoneNumber")) ?: continue
        // Numbers are compared after normalization, so two spellings of one number yield a single
        // option, and the first row wins.
        if (!seen.add(phone)) continue
        val owner = teamMembers.firstOrNull { normalizeTwilioPhone(it.phone) == phone }
        val label = buildString {
            append(row.optStringSafe("friendlyName").ifBlank { row.optStringSafe("formatted") })
            if (owner != null && owner.name.isNotBlank()) {
                if (isNotBlank()) append(" • ")
                append("Assigned to ${owner.name}")
            }
        }.ifBlank { formatPhoneOption(phone) }
        val formatted = row.optStringSafe("formatted").ifBlank { formatPhoneOption(phone) }
        options += PhoneOption(phone = phone, formatted = formatted, label = label)
    }

    // The user's own assigned number is always listed first, even if the directory omits it.
    val assigned = normalizeTwilioPhone(assignedPhone)
    // seen.add fails when the directory already listed this number, which leaves that row where it
    // is instead of moving it to the front.
    if (assigned != null && seen.add(assigned)) {
        val owner = teamMembers.firstOrNull { normalizeTwilioPhone(it.phone) == assigned }
        options.add(
            0,
            PhoneOption(
                phone = assigned,
                formatted = formatPhoneOption(assigned),
                label = if (owner != null && owner.name.isNotBlank()) {
                    "Assigned to ${owner.name}"
                } else {
                    "Assigned Number"
                },
            )
        )
    }
    return options
}

internal fun JSONArray.toTeamMembers(currentUserId: Int): List<TeamMember> {
    val members = mutableListOf<TeamMember>()
    for (index in 0 until length()) {
        val row = getJSONObject(index)
        val phone = normalizeTwilioPhone(row.optStringSafe("phone")).orEmpty()
        val statusText = row.optStringSafe("statusText")
        members += TeamMember(
            id = row.optInt("id"),
            name = row.optStringSafe("name"),
            avatarColor = row.optStringSafe("avatarColor").ifBlank { "#3B82F6" },
            avatarUrl = row.optStringSafe("avatarUrl"),
            statusEmoji = row.optStringSafe("statusEmoji"),
            statusText = statusText,
            phone = phone,
            isOnline = row.optBoolean("online", false) || statusText.isNotBlank() || row.optInt("id") == currentUserId,
        )
    }
    return members
}

private fun JSONObject.optStringSafe(key: String): String {
    val value = opt(key) ?: return ""
    if (value == JSONObject.NULL) return ""
    // JSONObject.NULL and a literal "null" string both read as empty, so callers only ever have to
    // check for blank.
    return value.toString().takeUnless { it == "null" }.orEmpty()
}

internal fun resolveSelfRecord(me: JSONObject, users: JSONArray): JSONObject? {
    val meId = me.optInt("id")
    val meEmail = me.optStringSafe("email")
    for (index in 0 until users.length()) {
        val row = users.getJSONObject(index)
        // An id match wins at the first row that has it; an email match is case-insensitive and
        // skipped when the own email is blank.
        if (row.optInt("id") == meId) return row
        if (meEmail.isNotBlank() && row.optStringSafe("email").equals(meEmail, ignoreCase = true)) {
            return row
        }
    }
    return null
}

/**
 * Returns the receiver itself, not a copy, when there is no fallback.
 */
internal fun JSONObject.mergeWith(fallback: JSONObject?): JSONObject {
    if (fallback == null) return this
    // Copying through toString() keeps the receiver unchanged; the merge writes only into the new
    // object.
    val merged = JSONObject(toString())
    val keys = fallback.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val current = merged.opt(key)
        val missing = current == null || current == JSONObject.NULL ||
            (current is String && current.isBlank()) ||
            (key == "phone" && normalizeTwilioPhone(current.toString()) == null)
        if (missing) {
            merged.put(key, fallback.opt(key))
        }
    }
    return merged
}

private fun formatPhoneOption(phone: String): String {
    val digits = phone.filter { it.isDigit() }
    return when {
        // E.g. "+15551234567" has 11 digits starting with 1 and becomes "(555) 123-4567"; other
        // lengths come back unchanged.
        digits.length == 11 && digits.startsWith("1") ->
            "(${digits.substring(1, 4)}) ${digits.substring(4, 7)}-${digits.substring(7)}"
        digits.length == 10 ->
            "(${digits.substring(0, 3)}) ${digits.substring(3, 6)}-${digits.substring(6)}"
        else -> phone
    }
}
