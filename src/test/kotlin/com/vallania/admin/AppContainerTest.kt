/*
 * Robolectric tests that the Koin graph and AppContainer started by LuminaApp resolve and work end
 * to end. A MockWebServer dispatcher serves canned JSON by path, accepts a WebSocket at /ws/pulse
 * and answers 503 to everything once online is false. SessionStore is bound before each test and
 * cleared after it, and the API base URL reaches the app through a system property. The tests
 * cover binding resolution, reading leads and calls back from the Room cache after the database
 * reopens offline, profile loading over Ktor, the pulse socket's first frame and a settings round
 * trip.
 */
package com.vallania.admin

import android.util.Base64
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.vallania.admin.auth.StytchSession
import com.vallania.admin.calls.CallsDataRepository
import com.vallania.admin.calls.CallsRepository
import com.vallania.admin.core.common.FeatureFlags
import com.vallania.admin.crm.CrmDataRepository
import com.vallania.admin.crm.CrmRepository
import com.vallania.admin.data.LuminaDatabase
import com.vallania.admin.data.OfflineCacheDao
import com.vallania.admin.profile.ProfileDataRepository
import com.vallania.admin.profile.ProfileNetworkDataSource
import com.vallania.admin.pulse.PulseWebSocketRepository
import com.vallania.admin.settings.SettingsRepository
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    private val context = ApplicationProvider.getApplicationContext<LuminaApp>()
    private val server = MockWebServer()
    /**
     * Read by the dispatcher on the server's thread. Setting it false makes every request fail, so
     * repositories must answer from their cache.
     */
    private var online = true
    /**
     * A blocking queue lets the test thread wait for frames that the server-side socket listener
     * receives on its own thread.
     */
    private val pulseFrames = LinkedBlockingQueue<String>()

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Checked before anything else, so even the WebSocket upgrade fails while offline.
                if (!online) return MockResponse().setResponseCode(503)
                if (request.path == "/ws/pulse") return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) { pulseFrames.add(text) }
                    // Echoing the close lets the client's disconnect finish its close handshake.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
                })
                // Matches on the path without its query string, so paging and filter parameters do
                // not change which canned body is served.
                val body = when (request.path!!.substringBefore('?')) {
                    "/api/crm/leads" -> """{"total":2,"leads":[
                        {"id":1,"title":"Roof repair","contact_name":"Ann","phone":"(555) 100-0001","stage_id":3,"expected_revenue":900},
                        {"id":2,"title":"Solar install","contact_name":"Bob","phone":"555-100-0002","stage_id":4,"expected_revenue":12000}]}"""
                    "/api/twilio/calls" -> """{"calls":[
                        {"sid":"CA1","from":"+15550001111","to":"+15559990000","direction":"inbound","status":"no-answer","duration":"0","dateCreated":"2026-12-01T10:00:00Z"},
                        {"sid":"CA2","from":"+15559990000","to":"+15550002222","direction":"outbound-dial","status":"completed","duration":"42","dateCreated":"2026-12-01T11:00:00Z"}]}"""
                    "/api/pulse/me" -> """{"user":{"id":5,"email":"ann@example.com","name":"Ann Lee","phone":"+15559990000"}}"""
                    "/api/twilio/phone-numbers" -> """{"numbers":[{"phoneNumber":"+15559990000","friendlyName":"Main line"}]}"""
                    "/api/pulse/users" -> """{"users":[{"id":5,"name":"Ann Lee"},{"id":6,"name":"Bob Ray","phone":"+15558880000","online":true}]}"""
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setBody(body)
            }
        }
        server.start()
        System.setProperty("lumina.api.base_url", server.url("/").toString().trimEnd('/'))
        // Binds user id 5, the same id the canned /api/pulse/me response returns.
        SessionStore.bind("Ann@Example.com", 5, "admin", null, null)
    }

    @After
    fun stop() {
        System.clearProperty("lumina.api.base_url")
        SessionStore.clear()
        server.shutdown()
    }

    @Test
    fun everyBindingOfTheStartedGraphResolves() {
        val koin = GlobalContext.get()
        listOf(
            LuminaDatabase::class, OfflineCacheDao::class, TwilioNumberDirectory::class, UpdateManager::class,
            ProfileNetworkDataSource::class, PulseWebSocketRepository::class, SettingsRepository::class,
            ProfileDataRepository::class, CrmDataRepository::class, CallsDataRepository::class,
            HttpClient::class, FeatureFlags::class,
        ).forEach { koin.get<Any>(it) }
        val container = LuminaApp.appContainerOrNull!!
        assertSame(koin.get<CrmDataRepository>(), container.crmRepository)
        assertSame(koin.get<CallsDataRepository>(), container.callsRepository)
        assertSame(koin.get<ProfileDataRepository>(), container.profileRepository)
        assertSame(koin.get<SettingsRepository>(), container.settingsRepository)
    }

    @Test
    fun leadsAndCallsAreReadBackFromTheCacheAfterTheDatabaseRestarts() = runBlocking {
        val container = LuminaApp.appContainerOrNull!!
        // The online calls fill the cache. With a limit of 1 only CA1 comes back, the first call
        // in the server's order.
        assertEquals(2, container.crmRepository.loadLeadPage(25, 0, "title", "asc", "", null).total)
        assertEquals(2, container.callsRepository.loadRecentCalls(20).size)
        assertEquals(listOf("CA1"), container.callsRepository.loadRecentCalls(1).map { it.getString("sid") })
        // Closes the graph's database so a second Room instance can open the same file below.
        GlobalContext.get().get<LuminaDatabase>().close()

        online = false
        // Uses the same file name, so this instance reads the rows the online calls wrote.
        val reopened = Room.databaseBuilder(context, LuminaDatabase::class.java, "lumina_offline_cache.db").build()
        val dao = reopened.offlineCacheDao()
        // offline: the cache answers, filtered, sorted and paged as the server would
        val page = CrmRepository(dao).loadLeadPage(25, 0, "expected_revenue", "desc", "", null)
        assertEquals(listOf("Solar install", "Roof repair"), page.leads.map { it.getString("title") })
        assertEquals(listOf("Ann"), CrmRepository(dao).loadLeadPage(25, 0, "title", "asc", "", 3).leads.map { it.getString("contact_name") })
        val calls = CallsRepository(dao)
        assertEquals(setOf("CA1", "CA2"), calls.loadRecentCalls(20).map { it.getString("sid") }.toSet())
        // CA1 is an inbound no-answer call and counts as missed, while CA2 is a completed outbound
        // call. Marking seen drops the unseen count to 0, but the missed total stays 1.
        assertEquals(1, calls.countUnseenMissedCalls())
        calls.markRecentMissedCallsSeen()
        assertEquals(0, calls.countUnseenMissedCalls())
        assertEquals(1, calls.countMissedCalls())
        reopened.close()
    }

    @Test
    fun profileLoadsThroughKtor() = runBlocking {
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // The exp one hour ahead keeps the token fresh, so the profile request carries it
        // unchanged as Bearer.
        val jwt = b64("{}") + "." + b64("""{"exp":${System.currentTimeMillis() / 1000 + 3600}}""") + ".s"
        StytchSession.save(context, jwt, "token", "member", "org", "ann@example.com")

        // The bundle comes from the canned /api/pulse/me, /api/pulse/users and
        // /api/twilio/phone-numbers responses.
        val bundle = LuminaApp.appContainerOrNull!!.profileRepository.loadProfileBundle()

        assertEquals("Ann Lee", bundle.profile.name)
        assertEquals(listOf("Ann Lee" to true, "Bob Ray" to true), bundle.teamMembers.map { it.name to it.online })
        assertEquals(listOf("+15559990000"), bundle.availableNumbers.map { it.phone })
        assertEquals("Bearer $jwt", server.takeRequest().getHeader("Authorization"))
        StytchSession.clear(context)
    }

    @Test
    fun pulseSocketSendsTheAuthFrameFirst() = runBlocking {
        val pulse = GlobalContext.get().get<PulseWebSocketRepository>()
        // connect runs its loop on an IO coroutine. The test waits up to 5 s for the server to see
        // the first frame, which must be the auth frame.
        val loop = launch(Dispatchers.IO) { pulse.connect(server.url("/ws/pulse").toString().replaceFirst("http", "ws")) }
        val first = JSONObject(pulseFrames.poll(5, TimeUnit.SECONDS)!!)
        assertEquals("auth", first.getString("type"))
        pulse.disconnect()
        // connecting again while the first loop is still ending keeps that loop going
        pulse.connect(server.url("/ws/pulse").toString().replaceFirst("http", "ws"))
        assertEquals("auth", JSONObject(pulseFrames.poll(5, TimeUnit.SECONDS)!!).getString("type"))
        pulse.disconnect()
        // Cancels the coroutine that ran the first connect, in case its loop is still running.
        loop.cancel()
    }

    @Test
    fun settingsUpdateAndReadBack() = runBlocking {
        val settings = LuminaApp.appContainerOrNull!!.settingsRepository
        val before = settings.settings.first()
        settings.update { it.copy(vibrateOnRing = !before.vibrateOnRing) }
        assertEquals(!before.vibrateOnRing, settings.settings.first().vibrateOnRing)
        settings.reset()
        assertFalse(settings.settings.first().vibrateOnRing != before.vibrateOnRing)
    }
}
