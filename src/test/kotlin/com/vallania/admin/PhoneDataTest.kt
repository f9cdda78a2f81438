package com.vallania.admin

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.common.UiMessage
import com.vallania.admin.core.data.phone.ActiveCallPollerDefault
import com.vallania.admin.core.data.phone.CallLogRepository
import com.vallania.admin.core.data.phone.CallPrepRepository
import com.vallania.admin.core.data.phone.ContactSearchRepository
import com.vallania.admin.core.data.phone.SmsRepository
import com.vallania.admin.core.data.phone.SmsTemplateStore
import com.vallania.admin.core.data.phone.TranscriptsRepository
import com.vallania.admin.core.data.phone.VoicemailRepository
import com.vallania.admin.core.model.phone.ActiveCallSummary
import com.vallania.admin.core.model.phone.CallDirection
import com.vallania.admin.core.model.phone.CallStatus
import com.vallania.admin.core.model.phone.SmsTemplate
import com.vallania.admin.core.model.phone.TranscriptSpeaker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneDataTest {
    private val server = MockWebServer()
    private val failing: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private val koin get() = GlobalContext.get()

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

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!.substringBefore('?')
                if (path in failing) return MockResponse().setResponseCode(500)
                if (request.method == "POST" && path == "/api/twilio/sms") {
                    return MockResponse().setBody("""{"sid":"SM9","from":"+15559990000","to":"+15550004444","body":"On my way","direction":"outbound-api","status":"queued","dateSent":"2026-12-01T12:00:00Z"}""")
                }
                return MockResponse().setBody(bodies[path] ?: "{}")
            }
        }
        server.start()
        System.setProperty("lumina.api.base_url", server.url("/").toString().trimEnd('/'))
        SessionStore.bind("ann@example.com", 5, "admin", "+15559990000", null)
    }

    @After
    fun stop() {
        System.clearProperty("lumina.api.base_url")
        SessionStore.clear()
        server.shutdown()
    }

    private fun <T> settled(flow: Flow<Async<T>>): Async<T> = runBlocking { flow.first { it !is Async.Loading } }

    private fun <T> success(flow: Flow<Async<T>>): T = (settled(flow) as Async.Success).value

    @Test
    fun callLogMapsCallsAndAnHttpErrorIsRetryable() {
        val calls = success(koin.get<CallLogRepository>().recentCalls(20))
        assertEquals(listOf("CA1", "CA2"), calls.map { it.sid })
        assertTrue(calls[0].isMissed)
        assertEquals(CallDirection.Inbound to "+15550001111", calls[0].direction to calls[0].counterpartyPhone)
        assertEquals(CallDirection.Outbound to "+15550002222", calls[1].direction to calls[1].counterpartyPhone)
        assertEquals(42, calls[1].durationSeconds)
        assertEquals("", calls[1].createdAtIso)

        failing += "/api/twilio/calls"
        val error = settled(koin.get<CallLogRepository>().recentCalls(20)) as Async.Error
        assertEquals(UiMessage(UiMessage.ERR_LOAD_CALLS, retry = true), error.message)
    }

    @Test
    fun voicemailAndTranscriptsMapMissingFields() {
        val voicemails = success(koin.get<VoicemailRepository>().recordings())
        assertEquals(12, voicemails[0].durationSeconds)
        assertEquals("https://media.example/RE1", voicemails[0].mediaUrl)
        assertEquals(listOf(null, null), voicemails.map { it.transcript })
        assertNull(voicemails[1].callSid)

        val transcripts = koin.get<TranscriptsRepository>()
        assertEquals("positive", success(transcripts.recent()).single().sentimentLabel)
        val detail = success(transcripts.byCallSid("CA2"))!!
        assertEquals(listOf(TranscriptSpeaker.Agent, TranscriptSpeaker.Unknown), detail.turns.map { it.speaker })
        assertEquals(0L, detail.turns[1].endMs)
        assertEquals(listOf("Send quote"), detail.actionItems)
        failing += "/api/transcribe/history"
        assertEquals(UiMessage("err.load.transcripts", retry = true), (settled(transcripts.recent()) as Async.Error).message)
    }

    @Test
    fun smsThreadsAndASentMessage() = runBlocking {
        val sms = koin.get<SmsRepository>()
        val threads = success(sms.threads())
        // newest conversation first; each thread's messages oldest first
        assertEquals(listOf("+15550004444", "+15550001111"), threads.map { it.phone })
        assertEquals(listOf("Hi", "Hello"), threads[1].messages.map { it.body })

        assertEquals("On my way", sms.send("+15550004444", "On my way").getOrThrow().body)
        assertEquals(listOf("Later", "On my way"), success(sms.thread("+15550004444")).messages.map { it.body })
        failing += "/api/twilio/sms"
        assertEquals(UiMessage("err.load.sms", retry = true), (settled(sms.threads()) as Async.Error).message)
    }

    @Test
    fun contactSearchAndCallPrep() {
        val search = koin.get<ContactSearchRepository>()
        val before = server.requestCount
        assertEquals(emptyList<Any>(), success(search.searchByPhone("55")))
        assertEquals(before, server.requestCount)
        val match = success(search.searchByPhone("+1555")).single()
        assertEquals(Triple("7", "Ann Lee", "Acme"), Triple(match.id, match.name, match.company))
        assertEquals("hubspot", match.source)

        val prep = success(koin.get<CallPrepRepository>().prep("7", "+15550001111"))
        assertEquals(listOf("Ask about the roof"), prep.talkingPoints)
        assertEquals("Quoted last week", prep.recentContext)
        assertNull(prep.sentiment)
    }

    @Test
    fun smsTemplatesAreStoredInThePhonePrefs() = runBlocking {
        val store = koin.get<SmsTemplateStore>()
        val builtIns = store.getTemplates().first()
        store.save(SmsTemplate(id = "t1", title = "Running late", body = "Ten minutes out", builtIn = true))
        val saved = store.getTemplates().first()
        assertEquals(builtIns.size + 1, saved.size)
        assertEquals(SmsTemplate("t1", "Running late", "Ten minutes out", builtIn = false), saved.last())
        store.delete("t1")
        assertEquals(builtIns, store.getTemplates().first())
    }

    @Test
    fun activeCallPollerKeepsPollingAfterAFailure() = runBlocking {
        failing += "/api/twilio/active-calls"
        val scope = CoroutineScope(Dispatchers.Default)
        val poller = ActiveCallPollerDefault(koin.get<CallLogRepository>(), scope, intervalMillis = 50)
        val seen = mutableListOf<Async<List<ActiveCallSummary>>>()
        poller.flow.take(3).collect { state ->
            seen += state
            failing.clear()
        }
        scope.cancel()
        assertTrue(seen[0] is Async.Error)
        val active = (seen.last() as Async.Success).value.single()
        assertEquals(CallStatus.InProgress to "+15550003333", active.status to active.counterpartyPhone)
    }
}
