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
 * Ortak modül: appScope (SupervisorJob + Dispatchers.Default) ve phone_prefs DataStore.
 *
 * appScope, ActiveCallPoller gibi uzun ömürlü işler için paylaşımlı kapsamdır. SupervisorJob
 * sayesinde bir iş patlasa diğerleri devam eder.
 *
 * phone_prefs SMS şablonlarını saklar.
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
