/*
 * Builds the dialer tab's state during composition. Hub events change the digits and the selected
 * contact. Each change re-keys a flow: contact search follows the digits, and call prep follows
 * the selection. The latest values of both flows go into the returned state.
 */
package com.vallania.admin.feature.phone.impl.tabs.dialer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.valueOrNull
import com.vallania.admin.core.data.phone.CallPrepRepository
import com.vallania.admin.core.data.phone.ContactSearchRepository
import com.vallania.admin.core.model.phone.CallPrep
import com.vallania.admin.core.model.phone.ContactMatch
import com.vallania.admin.feature.phone.impl.DialerUiState
import com.vallania.admin.feature.phone.impl.PhoneHubEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOf

/**
 * Dialer tab presenter: keypad edits change the digits, which look up matching contacts; picking a
 * match dials its number and loads the call prep for it. Placing the call clears the entry.
 */
@Composable
fun dialerPresenter(
    events: Flow<PhoneHubEvent>,
    contactSearch: ContactSearchRepository,
    callPrep: CallPrepRepository,
): DialerUiState {
    // Digits are saved across recreation but the selection is not, so after recreation the number
    // stays and the prep is gone.
    var digits by rememberSaveable { mutableStateOf("") }
    var selected by remember { mutableStateOf<ContactMatch?>(null) }

    // A new search flow is made for each digits value, and collection moves to it. An empty
    // Success shows until that flow emits.
    val matches by remember(digits) { contactSearch.searchByPhone(digits) }
        .collectAsState(initial = Async.Success(emptyList()))
    // With no selection, prep is null.
    val prep by remember(selected) {
        selected?.let { callPrep.prep(it.id, it.phone) } ?: flowOf<Async<CallPrep>?>(null)
    }.collectAsState(initial = null)

    // Keyed on the events flow, so passing a different flow restarts collection; only Dialer
    // events are taken.
    LaunchedEffect(events) {
        events.filterIsInstance<PhoneHubEvent.Dialer>().collect { ev ->
            when (ev) {
                is PhoneHubEvent.Dialer.SetDigits -> digits = ev.digits
                is PhoneHubEvent.Dialer.Append -> digits += ev.char
                // dropLast on an empty entry gives "".
                PhoneHubEvent.Dialer.Backspace -> digits = digits.dropLast(1)
                // Placing a call resets the entry just as Clear does, which also drops the
                // selection and so its prep.
                PhoneHubEvent.Dialer.Clear, is PhoneHubEvent.Dialer.Place -> {
                    digits = ""
                    selected = null
                }
                is PhoneHubEvent.Dialer.SelectMatch ->
                    matches.valueOrNull?.firstOrNull { it.id == ev.contactId }?.let { match ->
                        selected = match
                        // Only reached when the id is among the successfully loaded matches.
                        // Setting digits to the match's phone then starts a search for that
                        // number.
                        digits = match.phone
                    }
            }
        }
    }

    return DialerUiState(digits = digits, matches = matches, callPrep = prep)
}
