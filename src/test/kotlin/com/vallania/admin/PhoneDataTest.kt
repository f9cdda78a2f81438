/*
 * Exercises the phone data layer against PhoneApiServer. Each test takes repositories from the
 * running Koin graph and waits for their flows to settle past Loading. It then checks how response
 * fields map to models, how a 500 becomes a retryable UiMessage, and a few local rules. JUnit
 * builds a new instance, and so a new server, for every test, so the failing set and the sent-SMS
 * flag never carry across tests.
 */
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
    private val api = PhoneApiServer()
    private val server get() = api.server
    private val failing get() = api.failing
    /**
     * Reads the global Koin context on each use; nothing here starts it, so it must already be
     * running when a test begins.
     */
    private val koin get() = GlobalContext.get()

    @Before
    fun start() = api.start()

    @After
    fun stop() = api.stop()

    /**
     * Blocks until the first non-Loading emission; a flow that ends without one makes first throw.
     */
    private fun <T> settled(flow: Flow<Async<T>>): Async<T> = runBlocking { flow.first { it !is Async.Loading } }

    /**
     * An Error state fails the cast, so a test using this fails on any load error.
     */
    private fun <T> success(flow: Flow<Async<T>>): T = (settled(flow) as Async.Success).value

    @Test
    fun callLogMapsCallsAndAnHttpErrorIsRetryable() {
        val calls = success(koin.get<CallLogRepository>().recentCalls(20))
        assertEquals(listOf("CA1", "CA2"), calls.map { it.sid })
        // CA1's "no-answer" status is what marks it missed.
        assertTrue(calls[0].isMissed)
        assertEquals(CallDirection.Inbound to "+15550001111", calls[0].direction to calls[0].counterpartyPhone)
        // "outbound-dial" still maps to Outbound, and the counterparty is then the to number
        // rather than from.
        assertEquals(CallDirection.Outbound to "+15550002222", calls[1].direction to calls[1].counterpartyPhone)
        // The duration arrives as the string "42"; CA2 has no date, so createdAtIso falls back to
        // an empty string.
        assertEquals(42, calls[1].durationSeconds)
        assertEquals("", calls[1].createdAtIso)

        // Marking the path failing after the first load shows that a later request gets an Error
        // with retry allowed.
        failing += "/api/twilio/calls"
        val error = settled(koin.get<CallLogRepository>().recentCalls(20)) as Async.Error
        assertEquals(UiMessage(UiMessage.ERR_LOAD_CALLS, retry = true), error.message)
    }

    @Test
    fun voicemailAndTranscriptsMapMissingFields() {
        val voicemails = success(koin.get<VoicemailRepository>().recordings())
        assertEquals(12, voicemails[0].durationSeconds)
        assertEquals("https://media.example/RE1", voicemails[0].mediaUrl)
        // RE1 has no transcript key and RE2 has an explicit null; both map to null.
        assertEquals(listOf(null, null), voicemails.map { it.transcript })
        assertNull(voicemails[1].callSid)

        val transcripts = koin.get<TranscriptsRepository>()
        assertEquals("positive", success(transcripts.recent()).single().sentimentLabel)
        val detail = success(transcripts.byCallSid("CA2"))!!
        // The unrecognised speaker "??" maps to Unknown, its missing endMs becomes 0, and the
        // blank action item is dropped.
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
        // Messages are grouped by counterparty, so the inbound "Hi" and the outbound "Hello" with
        // the same number share one thread.
        assertEquals(listOf("Hi", "Hello"), threads[1].messages.map { it.body })

        // The POST sets the server's sent flag, so every later list request includes the new
        // message.
        assertEquals("On my way", sms.send("+15550004444", "On my way").getOrThrow().body)
        // thread(phone) returns only that counterparty's messages: the fixture's "Later" and the
        // appended sent one.
        assertEquals(listOf("Later", "On my way"), success(sms.thread("+15550004444")).messages.map { it.body })
        failing += "/api/twilio/sms"
        // The failing set covers the GET of the list too, not only the POST.
        assertEquals(UiMessage("err.load.sms", retry = true), (settled(sms.threads()) as Async.Error).message)
    }

    @Test
    fun contactSearchAndCallPrep() {
        val search = koin.get<ContactSearchRepository>()
        val before = server.requestCount
        // A query of "55" returns empty without any request, as the unchanged request count shows;
        // "+1555" does reach the server.
        assertEquals(emptyList<Any>(), success(search.searchByPhone("55")))
        assertEquals(before, server.requestCount)
        val match = success(search.searchByPhone("+1555")).single()
        // The name joins first and last name with a space.
        assertEquals(Triple("7", "Ann Lee", "Acme"), Triple(match.id, match.name, match.company))
        // The response carries no source field, so this value is set by the repository.
        assertEquals("hubspot", match.source)

        val prep = success(koin.get<CallPrepRepository>().prep("7", "+15550001111"))
        // Blank talking points are dropped and an empty sentiment becomes null.
        assertEquals(listOf("Ask about the roof"), prep.talkingPoints)
        assertEquals("Quoted last week", prep.recentContext)
        assertNull(prep.sentiment)
    }

    @Test
    fun smsTemplatesAreStoredInThePhonePrefs() = runBlocking {
        val store = koin.get<SmsTemplateStore>()
        val builtIns = store.getTemplates().first()
        // Saved with builtIn = true, yet it reads back as false and appended last.
        store.save(SmsTemplate(id = "t1", title = "Running late", body = "Ten minutes out", builtIn = true))
        val saved = store.getTemplates().first()
        assertEquals(builtIns.size + 1, saved.size)
        assertEquals(SmsTemplate("t1", "Running late", "Ten minutes out", builtIn = false), saved.last())
        store.delete("t1")
        assertEquals(builtIns, store.getTemplates().first())
    }

    @Test
    fun activeCallPollerKeepsPollingAfterAFailure() = runBlocking {
        // Set before the poller exists, so its first poll fails.
        failing += "/api/twilio/active-calls"
        // A scope owned by the test, cancelled below so polling stops once three states are seen.
        val scope = CoroutineScope(Dispatchers.Default)
        val poller = ActiveCallPollerDefault(koin.get<CallLogRepository>(), scope, intervalMillis = 50)
        val seen = mutableListOf<Async<List<ActiveCallSummary>>>()
        // Collects three emissions; clearing the failing set after the first lets the later polls
        // succeed, which shows the poller keeps going after an error.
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
