/*
 * Gathers alerts from five backend sources (missed calls, voicemails, Pulse channel unreads,
 * upcoming CRM activities and audit-log entries) into one newest-first list held as Compose state,
 * so the notification UI recomposes when it changes. refresh rebuilds the whole list from the API
 * each time. Read status is not sent by the server: it comes from a local set of ids filled by
 * markRead and markAllRead, which every later refresh checks when it rebuilds items. The singleton
 * holds this state for the whole process.
 */
package com.vallania.admin

import android.util.Log
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Voicemail
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/**
 * Shared notification center state.
 */
object NotificationState {
    /**
     * Replaced as a whole list rather than changed in place, so Compose sees each change as a new
     * value.
     */
    private val _items = mutableStateOf<List<NotificationItem>>(emptyList())
    private val _isLoading = mutableStateOf(false)
    /**
     * Cached count of items whose isRead is false; each writer sets it right after changing _items
     * so the two stay in step.
     */
    private val _totalUnread = mutableIntStateOf(0)
    /**
     * Lives only in memory and is never cleared here, so read marks outlast each refresh but not
     * the process. Ids carry a source prefix such as "call-" or "vm-", so equal raw ids from two
     * sources do not share a read mark.
     */
    private val readIds = mutableSetOf<String>() // track what's been read locally

    val items: List<NotificationItem> get() = _items.value
    val isLoading: Boolean get() = _isLoading.value
    val totalUnread: Int get() = _totalUnread.intValue

    /**
     * Records only the ids in the current list; an item that first appears in a later refresh
     * starts unread. Setting the count to 0 directly matches a recount, since every item is now
     * read.
     */
    fun markAllRead() {
        readIds.addAll(_items.value.map { it.id })
        _items.value = _items.value.map { it.copy(isRead = true) }
        _totalUnread.intValue = 0
    }

    /**
     * An id not in the list is still stored, so a matching item arriving in a later refresh shows
     * as read. The count is recomputed rather than decremented, so marking the same item twice
     * does not push it below the true number.
     */
    fun markRead(id: String) {
        readIds.add(id)
        _items.value = _items.value.map { if (it.id == id) it.copy(isRead = true) else it }
        _totalUnread.intValue = _items.value.count { !it.isRead }
    }

    /**
     * Each source has its own try/catch, so one failing endpoint only drops that source's items.
     * Because the list is replaced wholesale, earlier items from a failed source disappear, and
     * the result is an empty list if all five fail.
     */
    suspend fun refresh() {
        _isLoading.value = true
        try {
            val allItems = mutableListOf<NotificationItem>()

            // 1. Missed calls
            try {
                // Only the call statuses no-answer, canceled and busy become notifications; any
                // other status, including an absent one, is skipped.
                val callsResp = ApiClient.get("/api/twilio/calls?pageSize=20")
                val calls = callsResp.optJSONArray("calls")
                if (calls != null) {
                    for (i in 0 until calls.length()) {
                        val c = calls.getJSONObject(i)
                        val status = c.optString("status", "")
                        if (status == "no-answer" || status == "canceled" || status == "busy") {
                            val from = c.optString("from", "Unknown")
                            val dateStr = c.optString("dateCreated", "")
                            val ts = parseTimestamp(dateStr)
                            // Without a sid the id falls back to the array index, so its read mark
                            // then depends on list position.
                            val id = "call-${c.optString("sid", i.toString())}"
                            allItems.add(NotificationItem(
                                id = id,
                                type = NotificationType.MISSED_CALL,
                                title = "Missed call",
                                subtitle = from,
                                timestamp = ts,
                                icon = Icons.AutoMirrored.Filled.CallMissed,
                                iconColor = Lumina.red,
                                navTarget = "phone",
                                isRead = id in readIds
                            ))
                        }
                    }
                }
            } catch (e: Exception) { Log.w("NotifCenter", "Failed to fetch calls", e) }

            // 2. Recent voicemails
            try {
                // Every recording returned becomes a notification; there is no status filter here.
                val vmResp = ApiClient.get("/api/twilio/recordings?pageSize=5")
                val recordings = vmResp.optJSONArray("recordings")
                if (recordings != null) {
                    for (i in 0 until recordings.length()) {
                        val r = recordings.getJSONObject(i)
                        val dateStr = r.optString("dateCreated", "")
                        val ts = parseTimestamp(dateStr)
                        val dur = r.optInt("duration", 0)
                        // A duration of 42 gives "Duration: 42s", while 0 or a missing value gives
                        // "Voicemail received".
                        val durText = if (dur > 0) "${dur}s" else ""
                        val id = "vm-${r.optString("sid", i.toString())}"
                        allItems.add(NotificationItem(
                            id = id,
                            type = NotificationType.VOICEMAIL,
                            title = "New voicemail",
                            subtitle = if (durText.isNotEmpty()) "Duration: $durText" else "Voicemail received",
                            timestamp = ts,
                            icon = Icons.Default.Voicemail,
                            iconColor = Lumina.warning,
                            navTarget = "phone-voicemail",
                            isRead = id in readIds
                        ))
                    }
                }
            } catch (e: Exception) { Log.w("NotifCenter", "Failed to fetch voicemails", e) }

            // 3. Pulse channel unreads
            try {
                // Only channels with unreadCount above zero are listed, e.g. 3 unread in "general"
                // gives the title "3 unread in #general".
                val channelsResp = ApiClient.get("/api/pulse/channels")
                val channels = channelsResp.optJSONArray("channels")
                if (channels != null) {
                    for (i in 0 until channels.length()) {
                        val ch = channels.getJSONObject(i)
                        val unread = ch.optInt("unreadCount", 0)
                        if (unread > 0) {
                            val name = ch.optString("name", "channel")
                            val id = "pulse-${ch.optString("id", i.toString())}"
                            // These items carry the refresh time instead of a server date, so they
                            // sort by when they were fetched.
                            allItems.add(NotificationItem(
                                id = id,
                                type = NotificationType.PULSE_UNREAD,
                                title = "$unread unread in #$name",
                                subtitle = "Tap to view messages",
                                timestamp = System.currentTimeMillis(),
                                icon = Icons.Default.Forum,
                                iconColor = Lumina.green,
                                navTarget = "pulse",
                                isRead = id in readIds
                            ))
                        }
                    }
                }
            } catch (e: Exception) { Log.w("NotifCenter", "Failed to fetch Pulse channels", e) }

            // 4. Upcoming CRM activities
            try {
                val actsResp = ApiClient.get("/api/crm/activities?upcoming=true")
                val acts = actsResp.optJSONArray("activities")
                if (acts != null) {
                    for (i in 0 until acts.length()) {
                        val a = acts.getJSONObject(i)
                        val summary = a.optString("summary", "Activity")
                        val type = a.optString("type", "task")
                        val dueDate = a.optString("due_date", "")
                        val leadId = a.optInt("lead_id", 0)
                        val ts = parseTimestamp(dueDate)
                        val id = "act-${a.optInt("id", i)}"
                        // The subtitle is built from the parsed due date, so a due date that
                        // cannot be parsed shows whatever formatRelativeTime makes of that
                        // timestamp.
                        val subtitle = "Due: ${formatRelativeTime(ts)}"
                        // Types other than call, email and meeting, such as "sms" or a missing
                        // type that defaults to "task", get the check-circle icon.
                        val icon = when (type) {
                            "call" -> Icons.Default.Phone
                            "email" -> Icons.Default.Email
                            "meeting" -> Icons.Default.Groups
                            else -> Icons.Default.CheckCircle
                        }
                        // A lead_id of 17 routes to "crm/17"; 0 or absent routes to the plain
                        // "crm" screen.
                        allItems.add(NotificationItem(
                            id = id,
                            type = NotificationType.CRM_ACTIVITY,
                            title = summary,
                            subtitle = subtitle,
                            timestamp = ts,
                            icon = icon,
                            iconColor = Lumina.violet,
                            navTarget = if (leadId > 0) "crm/$leadId" else "crm",
                            isRead = "act-${a.optInt("id", i)}" in readIds
                        ))
                    }
                }
            } catch (e: Exception) { Log.w("NotifCenter", "Failed to fetch activities", e) }

            // 5. Recent Audit Logs (changes made in CRM)
            try {
                // Fetches at most ten audit entries; each becomes a notification whose title comes
                // from buildAuditDescription and the raw entry.
                val auditResp = ApiClient.get("/api/crm/audit-log?limit=10")
                val auditEntries = auditResp.optJSONArray("entries")
                if (auditEntries != null) {
                    for (i in 0 until auditEntries.length()) {
                        val entry = auditEntries.getJSONObject(i)
                        val action = entry.optString("action", "")
                        val entityType = entry.optString("entity_type", "")
                        val entityName = entry.optString("entity_name", "")
                        val dateStr = entry.optString("created_at", "")
                        val ts = parseTimestamp(dateStr)
                        val leadId = entry.optInt("entity_id", 0)

                        val description = buildAuditDescription(action, entityType, entityName, entry)

                        val id = "audit-${entry.optInt("id", i)}"
                        // The subtitle uses the entity name, or the entity type when the name is
                        // empty, and entity_id is used as a lead id for navigation.
                        allItems.add(NotificationItem(
                            id = id,
                            type = NotificationType.AUDIT_LOG,
                            title = description,
                            subtitle = entityName.ifEmpty { entityType },
                            timestamp = ts,
                            icon = Icons.Default.History,
                            iconColor = Lumina.blue,
                            navTarget = if (leadId > 0) "crm/$leadId" else "crm",
                            isRead = "audit-${entry.optInt("id", i)}" in readIds
                        ))
                    }
                }
            } catch (e: Exception) { Log.w("NotifCenter", "Failed to fetch audit log", e) }

            // Newest first across all sources; sortedByDescending is stable, so equal timestamps
            // keep their fetch order.
            _items.value = allItems.sortedByDescending { it.timestamp }
            _totalUnread.intValue = _items.value.count { !it.isRead }
        } catch (e: Exception) {
            Log.e("NotifCenter", "Failed to refresh notifications", e)
        } finally {
            // Runs on success and on failure, so the loading flag always drops once refresh ends.
            _isLoading.value = false
        }
    }
}
