/*
 * Robolectric tests of ApiClient's session handling, cancellation and response cache. Two
 * MockWebServers stand in for the app API and the Stytch session endpoint, and their URLs reach
 * ApiClient through system properties. Sessions are seeded with StytchSession.save using a
 * hand-built JWT whose exp claim decides whether ApiClient sees the token as fresh or stale. The
 * After hook clears the properties, the ApiClient callbacks and the stored session, so nothing
 * held in the ApiClient object or in storage carries into the next test.
 */
package com.vallania.admin

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.vallania.admin.auth.StytchSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val api = MockWebServer()
    private val stytch = MockWebServer()
    private val context = ApplicationProvider.getApplicationContext<LuminaApp>()

    @Before
    fun pointAtLocalServers() {
        api.start()
        stytch.start()
        // url("/") ends with a slash and request paths start with one, so trimming avoids doubled
        // slashes such as "//api/me".
        System.setProperty("lumina.api.base_url", api.url("/").toString().trimEnd('/'))
        System.setProperty("lumina.stytch.base_url", stytch.url("/").toString().trimEnd('/'))
    }

    @After
    fun reset() {
        System.clearProperty("lumina.api.base_url")
        System.clearProperty("lumina.stytch.base_url")
        // ApiClient is a singleton object, so callbacks set by one test would stay active in the
        // next unless they are reset here.
        ApiClient.onRefreshSession = null
        ApiClient.onSessionExpired = null
        StytchSession.clear(context)
        api.shutdown()
        stytch.shutdown()
    }

    /**
     * Builds an unsigned token with a base64url header, a payload holding only exp in epoch
     * seconds, and a dummy signature. An exp in the past makes the token stale.
     */
    private fun jwt(expSeconds: Long): String {
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return b64("""{"alg":"none"}""") + "." + b64("""{"exp":$expSeconds}""") + ".sig"
    }

    /**
     * Stores "session-token-1", which the Stytch refresh test later expects to be sent when
     * refreshing.
     */
    private fun signIn(jwt: String) =
        StytchSession.save(context, jwt, "session-token-1", "member-1", "org-1", "ann@example.com")

    @Test
    fun expiredSessionIsRefreshedOnceThenReportedExpired() {
        val jwt = jwt(System.currentTimeMillis() / 1000 + 3600)
        signIn(jwt)
        var refreshes = 0
        var expiries = 0
        ApiClient.onRefreshSession = { refreshes++ }
        ApiClient.onSessionExpired = { expiries++ }
        // Cloudflare Access answers an expired session with a redirect to its login
        repeat(2) { api.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/login")) }

        try {
            runBlocking { ApiClient.get("/api/me", allowSessionRefresh = true) }
            fail("expected the expired session to throw")
        } catch (e: ApiException) {
            assertEquals(401, e.statusCode)
        }
        assertEquals(1, refreshes)
        assertEquals(1, expiries)
        assertEquals(2, api.requestCount)
        // takeRequest returns the first recorded request, so this checks the original call carried
        // the saved JWT.
        assertEquals("Bearer $jwt", api.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun postCancelledWhileAwaitingTheSessionRefreshStaysCancelled() = runBlocking {
        // A 200 response whose body is an HTML login page, sent with no saved session. The test
        // name expects this to leave the POST waiting on a session refresh.
        api.enqueue(MockResponse().setBody("<!DOCTYPE html><html>login</html>"))
        var thrown: Throwable? = null
        val call = launch(Dispatchers.IO) {
            try { ApiClient.post("/api/notes", JSONObject(), allowSessionRefresh = true) } catch (e: Throwable) { thrown = e }
        }
        api.takeRequest(5, TimeUnit.SECONDS)
        // Gives the client time to read the response and start waiting before it is cancelled. The
        // cancellation must arrive as a CancellationException, not be wrapped into another error.
        delay(200)
        call.cancelAndJoin()
        assertTrue("$thrown", thrown is CancellationException)
    }

    @Test
    fun streamCancelledWhileItsEventIsHandledStaysCancelled() = runBlocking {
        api.enqueue(MockResponse().setBody("data: {\"token\":\"Hi\"}\n\n"))
        var thrown: Throwable? = null
        val stream = launch(Dispatchers.IO) {
            // The event handler sleeps for 5 s, so the cancel 300 ms later lands while the single
            // SSE event is still being handled.
            try { ApiClient.postSse("/api/ai/pulse-chat", JSONObject()) { delay(5_000) } } catch (e: Throwable) { thrown = e }
        }
        api.takeRequest(5, TimeUnit.SECONDS)
        delay(300)
        stream.cancelAndJoin()
        assertTrue("$thrown", thrown is CancellationException)
    }

    @Test
    fun staleJwtIsRefreshedThroughStytchBeforeTheRequest() {
        signIn(jwt(System.currentTimeMillis() / 1000 - 10))
        val fresh = jwt(System.currentTimeMillis() / 1000 + 3600)
        stytch.enqueue(
            MockResponse().setBody(
                JSONObject().put(
                    "data",
                    JSONObject().put("session_jwt", fresh).put("session_token", "session-token-2")
                        .put("member", JSONObject().put("member_id", "member-1").put("email_address", "ann@example.com"))
                ).toString()
            )
        )
        api.enqueue(MockResponse().setBody("""{"name":"Ann"}"""))

        val me = runBlocking { ApiClient.get("/api/me") }

        assertEquals("Ann", me.getString("name"))
        val refresh = stytch.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/sdk/v1/b2b/sessions/authenticate", refresh.path)
        assertEquals("session-token-1", JSONObject(refresh.body.readUtf8()).getString("session_token"))
        assertEquals("Bearer $fresh", api.takeRequest().getHeader("Authorization"))
        assertEquals("session-token-2", StytchSession.token(context))
        assertEquals("org-1", StytchSession.organizationId(context))
    }

    @Test
    fun sessionRejectedByStytchIsCleared() {
        signIn(jwt(System.currentTimeMillis() / 1000 - 10))
        stytch.enqueue(MockResponse().setResponseCode(401).setBody("""{"error_type":"session_not_found"}"""))
        api.enqueue(MockResponse().setBody("{}"))

        runBlocking { ApiClient.get("/api/ping") }

        assertNull(api.takeRequest().getHeader("Authorization"))
        assertTrue(!StytchSession.hasSession(context))
    }

    @Test
    fun cachedGetServesFreshThenStaleWhenOffline() {
        api.enqueue(MockResponse().setBody("""{"leads":3}"""))
        val (first, firstAge) = runBlocking { ApiClient.getCached("/api/stats") }
        assertEquals(3, first.getInt("leads"))
        // The second element is 0 for a network answer and a positive cache timestamp when the
        // cache answered.
        assertEquals(0L, firstAge)

        // a fresh hit is served from the cache (and refreshed in the background)
        api.enqueue(MockResponse().setBody("""{"leads":4}"""))
        val (cached, cachedAt) = runBlocking { ApiClient.getCached("/api/stats") }
        assertEquals(3, cached.getInt("leads"))
        assertTrue(cachedAt > 0)
        // Drains both recorded requests, the first fetch and the background refresh, so later
        // requests start from an empty queue.
        api.takeRequest(5, TimeUnit.SECONDS)
        api.takeRequest(5, TimeUnit.SECONDS)

        // too old for maxAge and the network fails: the stale copy is served
        api.enqueue(MockResponse().setResponseCode(503))
        Thread.sleep(20)
        // The 20 ms sleep makes the entry older than maxAge = 1, and the 503 makes the network
        // fail, so the stale copy is returned. The value may be 3 or 4 depending on whether the
        // background refresh has already stored 4.
        val (stale, staleAt) = runBlocking { ApiClient.getCached("/api/stats", maxAge = 1) }
        assertTrue(stale.getInt("leads") in 3..4)
        assertTrue(staleAt > 0)
    }
}
