/*
 * Hosts the phone hub screen: it reads PhoneHubViewModel's state, draws a background, a tab bar
 * and the body of the selected tab, and overlays any transient message. Tab clicks, events raised
 * inside tabs and message taps are all turned into PhoneHubEvents and handed to vm.take. The
 * selected tab therefore changes only when the view model emits new state. Navigation requests
 * from PhoneHubNavigationBus enter the same path as events. The onCall callback is passed through
 * to the dialer and call log tabs, and the Live tab shows whatever the caller supplies.
 */
package com.vallania.admin.feature.phone.impl

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.vallania.admin.GradientMeshBackground
import com.vallania.admin.Lumina
import com.vallania.admin.LuminaGlassStyle
import com.vallania.admin.LuminaPageFrame
import com.vallania.admin.LuminaSurface
import com.vallania.admin.feature.phone.api.PhoneHubNavigationBus
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import com.vallania.admin.feature.phone.impl.tabs.calllog.CallLogTab
import com.vallania.admin.feature.phone.impl.tabs.dialer.DialerTab
import com.vallania.admin.feature.phone.impl.tabs.sms.SmsTab
import com.vallania.admin.feature.phone.impl.tabs.transcripts.TranscriptsTab
import com.vallania.admin.feature.phone.impl.tabs.voicemail.VoicemailTab
import org.koin.compose.viewmodel.koinViewModel

/**
 * Phone feature entry point. Observes PhoneHubViewModel.uiState, renders the
 * tab bar and the selected tab, and forwards UI events to viewModel.take(event).
 */
@Composable
fun PhoneFeatureRoot(
    modifier: Modifier = Modifier,
    onCall: (String) -> Unit = {},
    /**
     * Caller-supplied composable for the Live tab body.
     */
    liveTabContent: @Composable () -> Unit = {},
) {
    // Single VM lookup via Koin.
    val vm: PhoneHubViewModel = koinViewModel()
    // Collection pauses while the lifecycle is below STARTED; each new emission recomposes
    // everything that reads state.
    val state by vm.uiState.collectAsStateWithLifecycle()

    // Handle navigation requests (open a specific tab, optionally with a
    // pre-fill number).
    val routeRequest by PhoneHubNavigationBus.requests.collectAsStateWithLifecycle()
    // Keyed on the request's version, so the effect reruns only when a new version arrives; a
    // request repeated with the same version is not handled twice, and a null request keys on
    // null.
    LaunchedEffect(routeRequest?.version) {
        // With no pending request the effect does nothing.
        val req = routeRequest ?: return@LaunchedEffect
        val dial = req.dialNumber
        // The tab switch is sent before the digits, so the dialer number is set after the
        // navigation event has been handled.
        vm.take(PhoneHubEvent.HandleNavigation(req.tab, dial))
        // If the nav requested a number on the dialer, apply it as the
        // current digits so the dialer composes it immediately.
        if (!dial.isNullOrBlank()) {
            // isNullOrBlank skips null, empty and whitespace-only numbers; for example "  " only
            // changes the tab.
            vm.take(PhoneHubEvent.Dialer.SetDigits(dial))
        }
    }

    // Box draws its children in order, so the mesh sits at the back, the page frame above it and
    // the transient message on top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Lumina.bgBase),
        contentAlignment = Alignment.TopStart,
    ) {
        GradientMeshBackground()

        // The frame's lambda argument is ignored; all page content lives in one column padded
        // below the status bar and 12 dp in from each side.
        LuminaPageFrame(modifier = Modifier.fillMaxSize(), 980) { _ ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(6.dp))
                // The tab bar does not select tabs itself: a click sends SelectTab, and the
                // highlight moves once new state arrives.
                PhoneTabBar(
                    selected = state.selectedTab,
                    onSelect = { tab -> vm.take(PhoneHubEvent.SelectTab(tab)) },
                )
                Spacer(Modifier.height(14.dp))

                // Each tab gets only its own slice of the hub state plus the shared vm::take
                // handler; the tab bar lists every PhoneTabDestination entry, so a new entry needs
                // a branch here too.
                when (state.selectedTab) {
                    PhoneTabDestination.Dialer -> DialerTab(
                        state     = state.dialer,
                        onEvent   = vm::take,
                        onCall    = onCall,
                    )
                    PhoneTabDestination.Calls -> CallLogTab(
                        state     = state.callLog,
                        onEvent   = vm::take,
                        onCall    = onCall,
                    )
                    PhoneTabDestination.Voicemail -> VoicemailTab(
                        state     = state.voicemail,
                        onEvent   = vm::take,
                    )
                    PhoneTabDestination.Sms -> SmsTab(
                        state     = state.sms,
                        onEvent   = vm::take,
                    )
                    PhoneTabDestination.Ai -> TranscriptsTab(
                        state     = state.transcripts,
                        onEvent   = vm::take,
                    )
                    // The Live tab has no view-model state; its default content is empty, so it
                    // shows nothing unless the caller passes liveTabContent.
                    PhoneTabDestination.Live -> liveTabContent()
                }
            }
        }

        // The hub's transient message (such as a failed SMS send); a tap dismisses it.
        state.transientMessage?.let { message ->
            Text(
                message.id,
                color = Lumina.textPrimary,
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
                    .background(Lumina.bgSurface3, RoundedCornerShape(12.dp))
                    .clickable { vm.take(PhoneHubEvent.DismissMessage) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}

/**
 * Draws one tab per PhoneTabDestination entry in declaration order and reports a tapped
 * destination through onSelect without changing the selection itself.
 */
@Composable
private fun PhoneTabBar(
    selected: PhoneTabDestination,
    onSelect: (PhoneTabDestination) -> Unit,
) {
    val tabs = PhoneTabDestination.entries
    // indexOf returns -1 for a value not in entries; coerceAtLeast turns that into 0, so the first
    // tab is highlighted instead.
    val selectedIndex = tabs.indexOf(selected).coerceAtLeast(0)

    LuminaSurface(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        style  = LuminaGlassStyle.Standard,
        shape  = RoundedCornerShape(14.dp),
    ) {
        // The row scrolls horizontally when the labels do not fit; the transparent container lets
        // the glass surface show through, and the empty divider removes the underline.
        SecondaryScrollableTabRow(
            selectedTabIndex = selectedIndex,
            containerColor   = Color.Transparent,
            contentColor     = Lumina.blue,
            edgePadding      = 4.dp,
            divider          = {},
        ) {
            // Each click lambda is remembered per onSelect and destination, so it is rebuilt only
            // when either one changes.
            tabs.forEachIndexed { idx, dest ->
                val onTabClick = remember(onSelect, dest) { { onSelect(dest) } }
                // The selected tab gets bold text in blue; single-line, non-wrapping labels stay
                // on one line inside the 52 dp bar.
                Tab(
                    selected = selectedIndex == idx,
                    onClick  = onTabClick,
                    text     = {
                        Text(
                            dest.displayName,
                            fontSize = 12.sp,
                            fontWeight = if (selectedIndex == idx) FontWeight.Bold else FontWeight.Normal,
                            softWrap = false,
                            maxLines = 1,
                        )
                    },
                    selectedContentColor   = Lumina.blue,
                    unselectedContentColor = Lumina.textTertiary,
                )
            }
        }
    }
}

/**
 * Placeholder content for a hub page: the page title centred on the page.
 */
@Composable
internal fun PlaceholderTab(title: String) {
  // The title uses the theme's titleMedium style.
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center,
  ) {
    Text(text = title, style = MaterialTheme.typography.titleMedium)
  }
}
