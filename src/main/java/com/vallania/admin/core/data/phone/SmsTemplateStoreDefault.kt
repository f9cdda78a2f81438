/*
 * Keeps user-made SMS templates as one JSON list under a single Preferences DataStore key and
 * merges them with hardcoded built-ins whenever the flow emits. Each save or delete decodes the
 * stored list, changes it and re-encodes it inside one edit transaction. A stored string that
 * fails to decode counts as an empty list, so the next write replaces it. A saved template whose
 * id matches a built-in hides that built-in.
 */
package com.vallania.admin.core.data.phone

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.vallania.admin.core.model.phone.SmsTemplate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SmsTemplateStoreDefault(
    private val store: DataStore<Preferences>,
) : SmsTemplateStore {

    /**
     * Every custom template lives under this one key, so renaming it leaves earlier saved data
     * unread.
     */
    private val key: Preferences.Key<String> = stringPreferencesKey("sms_templates_json_v1")
    /**
     * Fields in the stored JSON that SmsTemplate does not declare are skipped instead of failing
     * the decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val listSerializer = ListSerializer(SmsTemplate.serializer())

    /** Hand-seeded built-ins so a fresh install always has at least a few. */
    private val builtIns: List<SmsTemplate> = listOf(
        SmsTemplate(
            id = "seed.greeting",
            title = "Greeting",
            body = "Hi {{name}}, this is {{agent}} with Brightside Co — got a minute to chat?",
            builtIn = true,
        ),
        SmsTemplate(
            id = "seed.followup",
            title = "Follow-up",
            body = "Hi {{name}}, following up on our conversation. Let me know what works.",
            builtIn = true,
        ),
        SmsTemplate(
            id = "seed.ooo",
            title = "Out of office",
            body = "Out of office until tomorrow. Will follow up first thing.",
            builtIn = true,
        ),
    )

    override fun getTemplates(): Flow<List<SmsTemplate>> =
        store.data.map { prefs ->
            val custom = prefs[key]?.let {
                // A decode failure gives an empty list rather than an error, so the flow still
                // emits the built-ins.
                runCatching { json.decodeFromString(listSerializer, it) }.getOrElse { emptyList() }
            } ?: emptyList()
            // Built-ins are never persisted; a saved template sharing a built-in id stands in for it.
            builtIns.filterNot { seed -> custom.any { it.id == seed.id } } + custom
        }

    override suspend fun save(template: SmsTemplate) {
        store.edit { prefs ->
            val current = prefs[key]?.let {
                runCatching { json.decodeFromString(listSerializer, it) }.getOrElse { emptyList() }
            } ?: emptyList()
            // Saving an existing id drops the old entry and appends the new one at the end; for
            // example, saving "seed.ooo" stores it with builtIn = false, and reads then hide that
            // seed.
            val replaced = current.filterNot { it.id == template.id } + template.copy(builtIn = false)
            prefs[key] = json.encodeToString(listSerializer, replaced)
        }
    }

    override suspend fun delete(id: String) {
        store.edit { prefs ->
            val current = prefs[key]?.let {
                runCatching { json.decodeFromString(listSerializer, it) }.getOrElse { emptyList() }
            } ?: emptyList()
            // Deleting a built-in id that was never saved changes nothing; deleting a saved entry
            // with a built-in id brings that seed back on the next read.
            prefs[key] = json.encodeToString(listSerializer, current.filterNot { it.id == id })
        }
    }
}
