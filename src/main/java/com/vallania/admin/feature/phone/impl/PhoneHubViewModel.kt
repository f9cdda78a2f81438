/*
 * Turns user events into a stream of PhoneHubUiState snapshots. take pushes each event into a
 * shared flow without suspending, while Molecule runs the presenter in a composition on the main
 * UI dispatcher and publishes its returned state as uiState. The composition starts only when
 * uiState is first read, and with zero replay any event emitted before a collector subscribes is
 * not kept.
 */
package com.vallania.admin.feature.phone.impl

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cash.molecule.RecompositionMode
import app.cash.molecule.launchMolecule
import com.vallania.admin.core.data.phone.ActiveCallPoller
import com.vallania.admin.core.data.phone.CallLogRepository
import com.vallania.admin.core.data.phone.CallPrepRepository
import com.vallania.admin.core.data.phone.ContactSearchRepository
import com.vallania.admin.core.data.phone.SmsRepository
import com.vallania.admin.core.data.phone.SmsTemplateStore
import com.vallania.admin.core.data.phone.TranscriptsRepository
import com.vallania.admin.core.data.phone.VoicemailRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.LazyThreadSafetyMode

/**
 * Phone Hub ViewModel backed by a Molecule presenter.
 *
 * Surface:
 *  - `uiState: StateFlow<PhoneHubUiState>`  — derived snapshot, single source
 *    of truth.
 *  - `take(event: PhoneHubEvent)`           — UI dispatches; mutations flow
 *    through the presenter.
 */
class PhoneHubViewModel(
    private val callLog: CallLogRepository,
    private val voicemail: VoicemailRepository,
    private val sms: SmsRepository,
    private val transcripts: TranscriptsRepository,
    private val contactSearch: ContactSearchRepository,
    private val callPrep: CallPrepRepository,
    private val smsTemplates: SmsTemplateStore,
    private val activeCallPoller: ActiveCallPoller,
) : ViewModel() {

    /**
     * AndroidUiDispatcher.Main also supplies the frame clock that RecompositionMode.ContextClock
     * needs, and cancelling the ViewModel cancels the composition.
     */
    private val scope = CoroutineScope(
        viewModelScope.coroutineContext + AndroidUiDispatcher.Main,
    )

    /**
     * Up to 32 events can wait for a slow collector, so tryEmit succeeds without suspending until
     * that buffer fills.
     */
    private val events = MutableSharedFlow<PhoneHubEvent>(
        replay = 0,
        extraBufferCapacity = 32,
    )

    /** Launched on first access. */
    val uiState: StateFlow<PhoneHubUiState> by lazy(LazyThreadSafetyMode.NONE) {
        // Returns a StateFlow seeded with the first composition's result and recomposes on a frame
        // when state read in present changes.
        scope.launchMolecule(
            mode = RecompositionMode.ContextClock,
        ) {
            present(events)
        }
    }

    /** Submit a user intent. Drops events when the buffer fills. */
    fun take(event: PhoneHubEvent) {
        // With the default suspend overflow policy, tryEmit fails only when all 32 slots are
        // taken; the event is then logged and discarded.
        if (!events.tryEmit(event)) {
            Log.w("PhoneHubVM", "Event buffer overflow; dropped $event")
        }
    }

    /**
     * Runs inside the Molecule composition and returns PhoneHubPresenter's state unchanged.
     */
    @Composable
    private fun present(events: Flow<PhoneHubEvent>): PhoneHubUiState =
        PhoneHubPresenter(
            events = events,
            callLog = callLog,
            voicemail = voicemail,
            sms = sms,
            transcripts = transcripts,
            contactSearch = contactSearch,
            callPrep = callPrep,
            smsTemplates = smsTemplates,
            activeCallPoller = activeCallPoller,
        )
}
