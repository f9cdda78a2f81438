package com.vallania.admin.core.data.phone.di

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Shared module: appScope (SupervisorJob + Dispatchers.Default) and the phone_prefs DataStore.
 *
 * appScope is the shared scope of long-lived work such as ActiveCallPoller. Thanks to the
 * SupervisorJob, one failing job leaves the others running.
 *
 * phone_prefs stores the SMS templates.
 */
public val phoneDataSharedModule =
    module {
        // Never cancelled here, so work started in it lives as long as the process; a failing
        // child does not cancel its siblings.
        single<CoroutineScope>(named("appScope")) {
            CoroutineScope(SupervisorJob() + Dispatchers.Default)
        }
        // Must stay a single: DataStore allows only one active instance per file, and a second one
        // on "phone_prefs" fails at runtime.
        single<DataStore<Preferences>>(named("phonePrefs")) {
            PreferenceDataStoreFactory.create(
                produceFile = {
                    androidContext().preferencesDataStoreFile(
                        "phone_prefs",
                    )
                },
            )
        }
    }
