/*
 * Stores the app settings as Preferences in a DataStore file and, on first access, copies values
 * over from a SharedPreferences file of the same name. Readers collect settings, which turns each
 * stored snapshot into AppSettings. Writers call update with a transform of the current values,
 * and reset removes every key. Both paths go through toAppSettings, so key names and defaults are
 * defined in one place.
 */
package com.vallania.admin.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class SettingsRepository(context: Context) {

    /**
     * DataStore allows only one active instance per file in a process, so only one
     * SettingsRepository may be live at a time.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        migrations = listOf(SharedPreferencesMigration(context, "lumina_settings")),
        produceFile = { context.preferencesDataStoreFile("lumina_settings") },
    )

    val settings: Flow<AppSettings> = dataStore.data
        .catch {
            // A read IOException becomes empty preferences, so collectors receive all defaults
            // instead of a failed flow; any other exception still propagates.
            if (it is IOException) emit(emptyPreferences()) else throw it
        }
        .map { prefs -> prefs.toAppSettings() }

    suspend fun update(transform: (AppSettings) -> AppSettings) {
        // edit runs the block as one transaction on the latest stored data, so concurrent updates
        // are serialized and neither overwrites the other with stale values.
        dataStore.edit { prefs ->
            val updated = transform(prefs.toAppSettings())
            // Every field is written back, unchanged ones included, so after the first update all
            // keys exist on disk and later changes to the defaults in toAppSettings no longer
            // reach them.
            prefs[Keys.pushMaster] = updated.pushMaster
            prefs[Keys.notifIncoming] = updated.notifIncoming
            prefs[Keys.notifMissed] = updated.notifMissed
            prefs[Keys.notifVoicemail] = updated.notifVoicemail
            prefs[Keys.notifSms] = updated.notifSms
            prefs[Keys.notifPulse] = updated.notifPulse
            prefs[Keys.accentColor] = updated.accentColor
            prefs[Keys.compactMode] = updated.compactMode
            prefs[Keys.reduceAnimations] = updated.reduceAnimations
            prefs[Keys.defaultPhoneTab] = updated.defaultPhoneTab
            prefs[Keys.autoAnswer] = updated.autoAnswer
            prefs[Keys.vibrateOnRing] = updated.vibrateOnRing
            prefs[Keys.incomingCallRingtoneSource] = updated.incomingCallRingtoneSource
            prefs[Keys.incomingCallRingtoneValue] = updated.incomingCallRingtoneValue
            prefs[Keys.incomingCallRingtoneLabel] = updated.incomingCallRingtoneLabel
        }
    }

    suspend fun reset() {
        // With every key removed, the next emission of settings is all defaults, e.g. accentColor
        // returns to "#3B82F6".
        dataStore.edit { it.clear() }
    }

    /**
     * These strings are the stored identifiers; renaming one drops its saved value back to the
     * default.
     */
    private object Keys {
        val pushMaster = booleanPreferencesKey("push_master")
        val notifIncoming = booleanPreferencesKey("notif_incoming_calls")
        val notifMissed = booleanPreferencesKey("notif_missed_calls")
        val notifVoicemail = booleanPreferencesKey("notif_voicemail")
        val notifSms = booleanPreferencesKey("notif_sms")
        val notifPulse = booleanPreferencesKey("notif_pulse")
        val accentColor = stringPreferencesKey("accent_color")
        val compactMode = booleanPreferencesKey("compact_mode")
        val reduceAnimations = booleanPreferencesKey("reduce_animations")
        val defaultPhoneTab = stringPreferencesKey("default_phone_tab")
        val autoAnswer = booleanPreferencesKey("auto_answer")
        val vibrateOnRing = booleanPreferencesKey("vibrate_on_ring")
        val incomingCallRingtoneSource = stringPreferencesKey("incoming_call_ringtone_source")
        val incomingCallRingtoneValue = stringPreferencesKey("incoming_call_ringtone_value")
        val incomingCallRingtoneLabel = stringPreferencesKey("incoming_call_ringtone_label")
    }

    /**
     * An absent key takes the default given here. With nothing stored, pushMaster reads true,
     * compactMode false and defaultPhoneTab "Dialer".
     */
    private fun Preferences.toAppSettings() = AppSettings(
        pushMaster = this[Keys.pushMaster] ?: true,
        notifIncoming = this[Keys.notifIncoming] ?: true,
        notifMissed = this[Keys.notifMissed] ?: true,
        notifVoicemail = this[Keys.notifVoicemail] ?: true,
        notifSms = this[Keys.notifSms] ?: true,
        notifPulse = this[Keys.notifPulse] ?: true,
        accentColor = this[Keys.accentColor] ?: "#3B82F6",
        compactMode = this[Keys.compactMode] ?: false,
        reduceAnimations = this[Keys.reduceAnimations] ?: false,
        defaultPhoneTab = this[Keys.defaultPhoneTab] ?: "Dialer",
        autoAnswer = this[Keys.autoAnswer] ?: false,
        vibrateOnRing = this[Keys.vibrateOnRing] ?: true,
        incomingCallRingtoneSource = this[Keys.incomingCallRingtoneSource] ?: "system",
        incomingCallRingtoneValue = this[Keys.incomingCallRingtoneValue] ?: "",
        incomingCallRingtoneLabel = this[Keys.incomingCallRingtoneLabel] ?: "System Default",
    )
}
