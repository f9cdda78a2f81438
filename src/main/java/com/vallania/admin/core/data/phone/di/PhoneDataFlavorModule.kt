/*
 * Registers the phone data layer in Koin, binding each repository, store and poller interface to
 * its default class as a singleton that is built on first lookup and then shared. Most defaults
 * take only the HTTP client, while the rest also pull named dependencies. Two of those, phonePrefs
 * and appScope, come from phoneDataSharedModule, so both modules must be loaded together.
 */
package com.vallania.admin.core.data.phone.di

import com.vallania.admin.core.data.phone.ActiveCallPoller
import com.vallania.admin.core.data.phone.ActiveCallPollerDefault
import com.vallania.admin.core.data.phone.CallLogRepository
import com.vallania.admin.core.data.phone.CallLogRepositoryDefault
import com.vallania.admin.core.data.phone.CallPrepRepository
import com.vallania.admin.core.data.phone.CallPrepRepositoryDefault
import com.vallania.admin.core.data.phone.ContactSearchRepository
import com.vallania.admin.core.data.phone.ContactSearchRepositoryDefault
import com.vallania.admin.core.data.phone.SmsRepository
import com.vallania.admin.core.data.phone.SmsRepositoryDefault
import com.vallania.admin.core.data.phone.SmsTemplateStore
import com.vallania.admin.core.data.phone.SmsTemplateStoreDefault
import com.vallania.admin.core.data.phone.TranscriptsRepository
import com.vallania.admin.core.data.phone.TranscriptsRepositoryDefault
import com.vallania.admin.core.data.phone.VoicemailRepository
import com.vallania.admin.core.data.phone.VoicemailRepositoryDefault
import org.koin.core.qualifier.named
import org.koin.dsl.module

public val phoneDataFlavorModule =
    module {
        // Phone defaults: each takes the LuminaHttpClient.
        single<CallLogRepository> { CallLogRepositoryDefault(get()) }
        single<VoicemailRepository> { VoicemailRepositoryDefault(get()) }
        // The second argument is resolved by the selfPhoneProvider qualifier, not by type, and
        // Koin throws when the SMS repository is first requested if no definition has that name.
        single<SmsRepository> { SmsRepositoryDefault(get(), get(named("selfPhoneProvider"))) }
        single<TranscriptsRepository> { TranscriptsRepositoryDefault(get()) }
        single<ContactSearchRepository> { ContactSearchRepositoryDefault(get()) }
        single<CallPrepRepository> { CallPrepRepositoryDefault(get()) }
        // This is the phonePrefs DataStore from the shared module, so the templates persist in
        // phone_prefs.
        single<SmsTemplateStore> { SmsTemplateStoreDefault(get(named("phonePrefs"))) }
        single<ActiveCallPoller> {
            // callLog resolves the CallLogRepository single above, so the poller and other callers
            // share one instance. Its work runs in the shared appScope.
            ActiveCallPollerDefault(
                callLog = get(),
                appScope = get(named("appScope")),
            )
        }
    }
