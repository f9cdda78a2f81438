/*
 * Serves canned JSON for the phone API paths from a MockWebServer, points the app at it through a
 * system property, and binds a session. The dispatcher looks at the path without its query. Paths
 * in the failing set answer 500, a POST to the SMS path records a sent message, and every other
 * path gets its fixture or an empty object. Tests call start before touching any repository and
 * stop afterwards, which undoes both the property and the session.
 */
package com.vallania.admin

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.ConcurrentHashMap

/**
 * A local admin API for the phone features: calls, recordings, SMS, transcripts, contact search and
 * call prep of a signed-in account (+15559990000); paths in [failing] answer 500.
 */
class PhoneApiServer {
    val server = MockWebServer()
    /**
     * Tests change this set while requests are dispatched on the server's own thread, hence the
     * concurrent set.
     */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile private var sentSms = false // once sent, the SMS is in the list too

    /**
     * Several fixtures leave fields out or blank, such as no date on CA2, no transcript or callSid
     * on RE2, an unknown speaker, and a blank action item and talking point. The tests use these
     * to check how missing values are mapped.
     */
    private val bodies = mapOf(
        "/api/twilio/calls" to """{"calls":[{"sid":"CA1","from":"+15550001111","to":"+15559990000","direction":"inbound","status":"no-answer","duration":"0","dateCreated":"2026-12-01T10:00:00Z"},
            {"sid":"CA2","from":"+15559990000","to":"+15550002222","direction":"outbound-dial","status":"completed","duration":"42"}]}""",
        "/api/twilio/active-calls" to """{"activeCalls":[{"sid":"CA9","from":"+15550003333","to":"+15559990000","direction":"inbound","status":"in-progress"}]}""",
        "/api/twilio/recordings" to """{"recordings":[{"sid":"RE1","callSid":"CA1","from":"+15550001111","duration":"12","dateCreated":"2026-12-01T10:01:00Z","mediaUrl":"https://media.example/RE1"},{"sid":"RE2","transcript":null}]}""",
        "/api/twilio/sms" to """{"messages":[{"sid":"SM1","from":"+15550001111","to":"+15559990000","body":"Hi","direction":"inbound","status":"received","dateSent":"2026-12-01T09:00:00Z"},
            {"sid":"SM2","from":"+15559990000","to":"+15550001111","body":"Hello","direction":"outbound-api","status":"delivered","dateSent":"2026-12-01T09:05:00Z"},
            {"sid":"SM3","from":"+15550004444","to":"+15559990000","body":"Later","direction":"inbound","status":"received","dateSent":"2026-12-01T11:00:00Z"}]}""",
        "/api/transcribe/history" to """{"transcripts":[{"callSid":"CA2","counterpartyPhone":"+15550002222","durationSeconds":42,"createdAt":"2026-12-01T11:00:00Z","sentimentLabel":"positive"}]}""",
        "/api/transcribe/detail" to """{"transcript":{"callSid":"CA2","turns":[{"speaker":"agent","text":"Hello","startMs":0,"endMs":900},{"speaker":"??","text":"Hi"}],"actionItems":["Send quote",""]}}""",
        "/api/hubspot/search/contacts" to """{"results":[{"id":"7","firstname":"Ann","lastname":"Lee","phone":"+15550001111","company":"Acme"}]}""",
        "/api/ai/pulse-chat" to """{"talkingPoints":["Ask about the roof"," "],"recentContext":"Quoted last week","sentiment":""}""",
    )

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!.substringBefore('?')
                // Checked first, so a failing path also fails the POST that sends an SMS.
                if (path in failing) return MockResponse().setResponseCode(500)
                if (request.method == "POST" && path == "/api/twilio/sms") {
                    sentSms = true
                    return MockResponse().setBody(SENT_SMS)
                }
                // Splices the sent message into the list: the fixture's only "]}" is at its end,
                // so replacing it with ",<SENT_SMS>]}" yields four messages with SM9 last.
                if (path == "/api/twilio/sms" && sentSms) return MockResponse().setBody(bodies[path]!!.replace("]}", ",$SENT_SMS]}"))
                // Unlisted paths get an empty JSON object with status 200.
                return MockResponse().setBody(bodies[path] ?: "{}")
            }
        }
        server.start()
        // Set only after start, because the URL carries the port the server bound.
        System.setProperty("lumina.api.base_url", server.url("/").toString().trimEnd('/'))
        SessionStore.bind("ann@example.com", 5, "admin", "+15559990000", null)
    }

    /**
     * One JSON object serves both as the POST reply and as the entry later appended to the SMS
     * list, so the two always agree.
     */
    private companion object {
        const val SENT_SMS = """{"sid":"SM9","from":"+15559990000","to":"+15550004444","body":"On my way","direction":"outbound-api","status":"queued","dateSent":"2026-12-01T12:00:00Z"}"""
    }

    /**
     * Clears the property and the session before shutting down, so the next test starts with
     * neither.
     */
    fun stop() {
        System.clearProperty("lumina.api.base_url")
        SessionStore.clear()
        server.shutdown()
    }
}
