/*
 * Declares a Koin module that builds the Phone hub view model, resolving its eight constructor
 * arguments from the container.
 */
package com.vallania.admin.feature.phone.impl.di

import com.vallania.admin.feature.phone.impl.PhoneHubViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val phoneFeatureModule: Module = module {
    // Each get() resolves by parameter type, so every dependency must be defined in a loaded
    // module.
    viewModel {
        // CallLog, Voicemail, Sms, Transcripts, ContactSearch, CallPrep, SmsTemplateStore, ActiveCallPoller
        PhoneHubViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
}
