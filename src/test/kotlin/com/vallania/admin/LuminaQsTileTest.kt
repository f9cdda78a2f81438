/*
 * Robolectric tests of the quick-settings tile against a MockWebServer set as the API base through
 * a system property. Adding the tile fetches the forwarding state. A tap changes the tile at once,
 * then sends a POST, and puts the tile back if the POST fails. Because the network work runs on
 * Dispatchers.IO, results that reach the tile are awaited by running the main looper with a 5 s
 * limit.
 */
package com.vallania.admin

import android.os.Looper
import android.service.quicksettings.Tile
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LuminaQsTileTest {
    private val server = MockWebServer()

    @Before
    fun pointApiAtServer() {
        server.start()
        System.setProperty("lumina.api.base_url", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stopServer() {
        System.clearProperty("lumina.api.base_url")
        server.shutdown()
    }

    private fun tile(): Pair<LuminaQsTile, Tile> {
        // create() runs the service's onCreate, and the test reads the tile it will update from
        // qsTile.
        val service = Robolectric.buildService(LuminaQsTile::class.java).create().get()
        return service to service.qsTile
    }

    /** Runs the main looper until [done] holds: the tile's network work runs on Dispatchers.IO. */
    private fun awaitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun addingTheTileFetchesTheForwardingState() {
        server.enqueue(MockResponse().setBody("""{"enabled":true}"""))
        val (service, tile) = tile()
        service.onTileAdded()

        // takeRequest blocks for up to 5 s until the GET that onTileAdded sends reaches the
        // server; only then is the tile polled for the result.
        assertEquals("/api/twilio/forwarding", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        awaitMain { tile.state == Tile.STATE_ACTIVE }
        assertEquals("Forwarding to cell", tile.subtitle)
    }

    @Test
    fun tapFlipsForwardingAndRevertsWhenThePostFails() {
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        val (service, tile) = tile()
        // The tile is active straight after onClick, before the server has answered, and the POST
        // carries enabled:true.
        service.onClick()
        assertEquals(Tile.STATE_ACTIVE, tile.state)
        val post = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", post.method)
        assertEquals(true, JSONObject(post.body.readUtf8()).getBoolean("enabled"))

        server.enqueue(MockResponse().setResponseCode(500))
        // A second tap switches to "Office only" at once, while the server is set to answer this
        // POST with 500.
        service.onClick()
        assertEquals("Office only", tile.subtitle)
        // This waits for the failing POST to arrive, so the poll below runs after the request has
        // been sent.
        server.takeRequest(5, TimeUnit.SECONDS)
        // the failed POST puts the tile back to forwarding
        awaitMain { tile.state == Tile.STATE_ACTIVE }
        assertEquals("Forwarding to cell", tile.subtitle)
    }
}
