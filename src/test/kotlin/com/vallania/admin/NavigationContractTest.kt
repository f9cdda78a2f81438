/*
 * Checks NavigationContract in both directions: a NavigationTarget written into an Intent parses
 * back equal, and route strings, aliases and intent extras map to targets or to null.
 */
package com.vallania.admin

import android.content.Intent
import com.vallania.admin.feature.phone.api.PhoneTabDestination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationContractTest {

    @Test
    fun targetSurvivesTheIntent() {
        val target = NavigationTarget(NavigationContract.ROUTE_PHONE, PhoneTabDestination.Voicemail, "+15550001111", crmId = 7)
        assertEquals(target, NavigationContract.parse(NavigationContract.putTarget(Intent(), target)))
    }

    @Test
    fun routeStringsAndAliases() {
        // The leading slash is ignored, route and tab match regardless of case, and the dial
        // parameter is URL-decoded, so %2B becomes '+' and '+' becomes a space, giving "+1 555".
        assertEquals(
            NavigationTarget(NavigationContract.ROUTE_PHONE, PhoneTabDestination.Sms, "+1 555"),
            NavigationContract.parseRoute("/Phone?tab=SMS&dial=%2B1+555")
        )
        assertEquals(NavigationTarget(NavigationContract.ROUTE_PHONE, PhoneTabDestination.Calls), NavigationContract.parseRoute("calls"))
        assertEquals(NavigationTarget(NavigationContract.ROUTE_CRM), NavigationContract.parseRoute("leads"))
        // The navigate_to extra goes through the same alias table, so "chat" lands on the pulse
        // route and channel_id is carried along.
        assertEquals(
            NavigationTarget(NavigationContract.ROUTE_PULSE, channelId = "c9"),
            NavigationContract.parse(Intent().putExtra("navigate_to", "chat").putExtra("channel_id", "c9"))
        )
        // Unknown and blank routes yield null rather than a default target.
        assertNull(NavigationContract.parseRoute("somewhere-else"))
        assertNull(NavigationContract.parseRoute("  "))
    }
}
