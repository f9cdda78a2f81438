/*
 * Serves canned JSON responses for API calls in place of the network. get and post strip any query
 * string, then hand the bare path to routeGet or routePost, which pick a fixture by exact match or
 * prefix. put and delete ignore their path and always return {"ok":true}. postSse replays an AI
 * chat reply as a sequence of events through the caller's callback. Fixtures are rebuilt on every
 * call, so timestamps from now() mark the moment of the request and no state is kept between
 * calls.
 */
package com.vallania.admin

import android.util.Log
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Demo-mode response router.
 *
 * Answers API requests with canned fixture data after a short fake latency
 * instead of going to the network.
 *
 * Routing is path-driven (not method+path tuple): each GET or POST path maps
 * to one fixture response; unknown paths fall back to an empty object or a
 * success envelope.
 */
internal object DemoApiFixtures {

    /**
     * Applied at the start of get, getArray, post, put and delete; postSse does not use it and
     * waits only 30 ms before each token chunk.
     */
    private const val FAKE_LATENCY_MS = 80L

    // ── Entry points ────────────────────────────────────────────────────────

    suspend fun get(path: String): JSONObject {
        // delay is cancellable, so a cancelled caller gets a CancellationException here and no
        // fixture is built. The full path is passed along with the stripped one only so an
        // unrouted request can be logged with its query intact.
        delay(FAKE_LATENCY_MS)
        return routeGet(stripQuery(path), path)
    }

    suspend fun getArray(path: String): JSONArray {
        delay(FAKE_LATENCY_MS)
        // Always an empty array, whatever the path.
        return JSONArray()
    }

    suspend fun post(path: String, body: JSONObject?): JSONObject {
        delay(FAKE_LATENCY_MS)
        // The body is forwarded so routePost can echo fields such as body, installId or prompt; a
        // null body is allowed, and every route then falls back to defaults.
        return routePost(stripQuery(path), body)
    }

    suspend fun put(path: String, body: JSONObject?): JSONObject {
        delay(FAKE_LATENCY_MS)
        // Neither path nor body is read, so every PUT reports success with the same envelope.
        return successEnvelope()
    }

    suspend fun delete(path: String): JSONObject {
        delay(FAKE_LATENCY_MS)
        // Like put, every DELETE succeeds whatever the path.
        return successEnvelope()
    }

    /**
     * Each onEvent call is awaited before the next chunk is produced, so a slow consumer slows the
     * whole stream; the function returns only after the done event.
     */
    suspend fun postSse(
        path: String,
        body: JSONObject,
        onEvent: suspend (ApiClient.SseEvent) -> Unit,
    ) {
        // Only the AI streaming endpoint is handled; anything else is a no-op.
        if (!path.startsWith("/api/ai/pulse-chat")) return

        // Reads "prompt" first, falls back to "message", then to an empty string; an empty prompt
        // matches no keyword and gets the generic reply.
        val userText = body.optString("prompt", body.optString("message", ""))
        val reply = aiReplyFor(userText)

        // Event order is fixed: ready, zero or more token events, final with the whole text,
        // followups only when the reply has any, then done. A consumer can rebuild the text from
        // the tokens or take it whole from final.
        onEvent(ApiClient.SseEvent(event = "ready", data = "{}"))

        // Stream the reply in 8-char chunks so the UI "types" it out, like a
        // real LLM stream.
        val chunks = chunkify(reply.body, chunkSize = 8)
        // Escaping is applied per chunk after splitting, so a chunk boundary never falls inside an
        // escape sequence such as \n. Example: a 20-char body yields chunks of 8, 8 and 4
        // characters; an empty body yields no token events, but final is still sent.
        for (chunk in chunks) {
            // Streaming time grows with reply length: a 240-char reply is 30 chunks × 30 ms, about
            // 900 ms.
            delay(30)
            onEvent(ApiClient.SseEvent(
                event = "token",
                data = "{\"text\":\"${escape(chunk)}\"}",
            ))
        }
        onEvent(ApiClient.SseEvent(
            event = "final",
            data = "{\"text\":\"${escape(reply.body)}\"}",
        ))

        if (reply.followups.isNotEmpty()) {
            // Each followup is escaped and quoted by hand, producing for example {"items":["Show
            // top leads","Summarize pipeline"]}.
            val followupsJson = reply.followups.joinToString(",") {
                "\"${escape(it)}\""
            }
            onEvent(ApiClient.SseEvent(
                event = "followups",
                data = "{\"items\":[$followupsJson]}",
            ))
        }

        // tool_calls is sent empty because the canned replies run no tools.
        onEvent(ApiClient.SseEvent(event = "done", data = "{\"tool_calls\":[]}"))
    }

    // ── GET router ──────────────────────────────────────────────────────────

    private fun routeGet(basePath: String, fullPath: String): JSONObject {
        // Branches are tested top to bottom and the first match wins, so the exact
        // "/api/crm/leads" case must stay ahead of the "/api/crm/leads/" prefix case. basePath
        // arrives without its query, so "/api/crm/leads?page=2" is matched as "/api/crm/leads".
        return when {
            // ── Pulse ─────────────────────────────────────────────────────
            basePath == "/api/pulse/me" -> demoUser()
            basePath == "/api/pulse/channels" -> JSONObject()
                .put("channels", demoChannels())
            basePath == "/api/pulse/users" -> JSONObject()
                .put("users", demoUsers())
            basePath == "/api/pulse/messages" -> JSONObject()
                .put("messages", demoMessages())
            basePath == "/api/pulse/reactions" -> JSONObject()
                .put("reactions", JSONArray())
            basePath == "/api/pulse/call-status" -> JSONObject()
                .put("active", false)

            // ── CRM ───────────────────────────────────────────────────────
            basePath == "/api/crm/leads" ||
            basePath.startsWith("/api/crm/leads?") -> JSONObject()
                .put("leads", demoLeads())
                .put("total", demoLeads().length())
            // Any lead id is answered with the first fixture lead, c-1 (Marcus Adler); the id in
            // the path is not read.
            basePath.startsWith("/api/crm/leads/") -> JSONObject()
                .put("lead", demoLeads().optJSONObject(0) ?: JSONObject())
            basePath == "/api/crm/companies" -> JSONObject()
                .put("companies", demoCompanies())
                .put("total", demoCompanies().length())
            // Contacts reuse the lead fixtures, so total is 6, just as for leads.
            basePath == "/api/crm/contacts" -> JSONObject()
                .put("contacts", demoContacts())
                .put("total", demoContacts().length())
            basePath == "/api/crm/pipeline" -> JSONObject()
                .put("stages", demoPipeline())
            basePath == "/api/crm/stages" -> JSONObject()
                .put("stages", demoStages())
            // See demoMetrics for how pipeline_value and avg_deal_size are computed from the stage
            // fixtures.
            basePath == "/api/crm/metrics" -> demoMetrics()
            basePath == "/api/crm/activities" -> JSONObject()
                .put("activities", demoActivities())
            basePath == "/api/crm/audit-log" -> JSONObject()
                .put("events", JSONArray())
            basePath == "/api/crm/notes" -> JSONObject()
                .put("notes", JSONArray())
            basePath == "/api/crm/caller-lookup" -> JSONObject()
                .put("match", JSONObject())

            // ── Twilio ────────────────────────────────────────────────────
            basePath == "/api/twilio/calls" -> JSONObject()
                .put("calls", JSONArray())
            basePath == "/api/twilio/active-calls" -> JSONObject()
                .put("activeCalls", JSONArray())
            basePath == "/api/twilio/recordings" -> JSONObject()
                .put("recordings", JSONArray())
            basePath == "/api/twilio/sms" -> JSONObject()
                .put("messages", JSONArray())
            basePath == "/api/twilio/forwarding" -> JSONObject()
                .put("enabled", false)
            basePath == "/api/twilio/phone-numbers" -> JSONObject()
                .put("phoneNumbers", JSONArray())

            // ── Transcribe ────────────────────────────────────────────────
            basePath == "/api/transcribe/history" -> JSONObject()
                .put("transcripts", JSONArray())
                .put("total", 0)
            // Prefix match, so any path starting with the detail route, with or without a trailing
            // id segment, gets the same empty transcript.
            basePath.startsWith("/api/transcribe/detail") -> JSONObject()
                .put("transcript", JSONObject())

            // ── HubSpot lookups ───────────────────────────────────────────
            basePath == "/api/hubspot/search/contacts" -> JSONObject()
                .put("results", JSONArray())

            // ── Feature flags ─────────────────────────────────────────────
            basePath == "/api/flags" -> demoFlags()

            // ── Misc ──────────────────────────────────────────────────────
            basePath == "/api/version" -> JSONObject()
                .put("versionCode", 95)
                .put("versionName", "Zaffre 2.12")
            // The version pair above and this update check are literals, identical on every call.
            basePath == "/api/mobile/update/check" -> JSONObject()
                .put("updateAvailable", false)

            else -> {
                // Unknown GETs return an empty object rather than crashing;
                // logged so a missing fixture is easy to spot.
                Log.d(
                    "DemoApiFixtures",
                    "unrouted GET $fullPath — returning empty object",
                )
                JSONObject()
            }
        }
    }

    // ── POST router ─────────────────────────────────────────────────────────

    private fun routePost(basePath: String, body: JSONObject?): JSONObject {
        // Only four paths get specific bodies. Everything else, including paths that GET does
        // route, falls to the success envelope.
        return when {
            // id and createdAt come from the current clock per request, and the posted body text
            // is echoed back; a null body or missing key gives an empty string.
            basePath == "/api/pulse/messages" -> JSONObject()
                .put("ok", true)
                .put("message", JSONObject()
                    .put("id", "demo-${System.currentTimeMillis()}")
                    .put("body", body?.optString("body", "") ?: "")
                    .put("author", "demo@demo-workspace.example")
                    .put("createdAt", now()))
            basePath == "/api/twilio/sms" -> JSONObject()
                .put("sid", "SM-demo-${System.currentTimeMillis()}")
                .put("status", "sent")
            // installId echoes the posted value, or "demo-install" when the body or the key is
            // missing.
            basePath == "/api/mobile/device/register" -> JSONObject()
                .put("registered", true)
                .put("installId", body?.optString("installId", "demo-install") ?: "demo-install")
            // Non-streaming twin of postSse: the same prompt lookup and the same AiReply, returned
            // as one object with the followups list converted to a JSON array.
            basePath == "/api/ai/pulse-chat" -> {
                val prompt = body?.optString("prompt", body.optString("message", "")) ?: ""
                val reply = aiReplyFor(prompt)
                JSONObject()
                    .put("response", reply.body)
                    .put("followups", JSONArray(reply.followups))
                    .put("records", JSONArray())
                    .put("tool_calls", JSONArray())
            }
            else -> {
                Log.d(
                    "DemoApiFixtures",
                    "unrouted POST $basePath — returning success envelope",
                )
                successEnvelope()
            }
        }
    }

    // ── Fixture builders ────────────────────────────────────────────────────

    private fun demoUser(): JSONObject = JSONObject()
        .put("user", JSONObject()
            .put("id", 1)
            .put("email", "demo@demo-workspace.example")
            .put("name", "Demo Account")
            .put("title", "Sales Lead")
            .put("firstName", "Demo")
            .put("lastName", "Account")
            .put("role", "admin")
            .put("presence", "available")
            .put("assignedPhone", "+15555550100")
            .put("avatarUrl", "")
            .put("avatarColor", "#6366F1")
            .put("statusEmoji", "💬")
            .put("statusText", "Demo mode")
            .put("jobTitle", "Sales Lead")
            .put("timezone", "America/Chicago"))

    private fun demoUsers(): JSONArray = JSONArray()
        .put(JSONObject()
            .put("id", 1)
            .put("email", "demo@demo-workspace.example")
            .put("name", "Demo Account")
            .put("presence", "available")
            .put("assignedPhone", "+15555550100"))
        .put(JSONObject()
            .put("id", 2)
            .put("email", "riley@demo-workspace.example")
            .put("name", "Riley M.")
            .put("presence", "away")
            .put("assignedPhone", "+15555550101"))

    private fun demoChannels(): JSONArray = JSONArray()
        .put(JSONObject()
            .put("id", "general")
            .put("name", "General")
            .put("memberCount", 4)
            .put("unreadCount", 0)
            .put("lastMessageAt", now()))
        .put(JSONObject()
            .put("id", "sales")
            .put("name", "Sales")
            .put("memberCount", 3)
            .put("unreadCount", 2)
            .put("lastMessageAt", now()))

    private fun demoMessages(): JSONArray = JSONArray()
        .put(JSONObject()
            .put("id", "m1")
            .put("channelId", "general")
            .put("author", "Riley M.")
            .put("authorEmail", "riley@demo-workspace.example")
            .put("body", "Kickoff call rescheduled to 3pm CT — calendar updated.")
            .put("createdAt", now()))
        .put(JSONObject()
            .put("id", "m2")
            .put("channelId", "general")
            .put("author", "Demo Account")
            .put("authorEmail", "demo@demo-workspace.example")
            .put("body", "Got it — I'll prep the pipeline deck.")
            .put("createdAt", now()))

    /**
     * These six leads are the source of the hard-coded stage totals in demoPipeline and of the
     * figures quoted in aiReplyFor.
     */
    private fun demoLeads(): JSONArray = JSONArray()
        .put(demoLead("c-1", "Marcus Adler",     "Adler & Sons Plumbing",   "+12815550101", "Qualified",   "#8B5CF6", revenue = 48500.00, priority = 2))
        .put(demoLead("c-2", "Janelle Cortes",   "Cortes Mechanical",       "+18325550174", "Proposal",    "#6366F1", revenue = 22300.00, priority = 1))
        .put(demoLead("c-3", "Devon Park",       "Park & Co Wholesale",     "+17135550193", "Negotiation", "#F59E0B", revenue = 91200.00, priority = 3))
        .put(demoLead("c-4", "Sara Linwood",     "Linwood Supply",          "+19015550110", "Qualified",   "#8B5CF6", revenue = 11400.00, priority = 0))
        .put(demoLead("c-5", "Reggie Holloway",  "Holloway Plumbing",       "+12055550144", "Contacted",   "#3B82F6", revenue = 6800.00,  priority = 1))
        .put(demoLead("c-6", "Ana Ruiz",         "Ruiz Mechanical Group",   "+15125550168", "Closed Won",  "#10B981", revenue = 137900.00, priority = 0))

    private fun demoLead(
        id: String,
        name: String,
        company: String,
        phone: String,
        stageName: String,
        stageColor: String,
        revenue: Double,
        priority: Int,
    ): JSONObject = JSONObject()
        .put("id", id)
        .put("hs_id", id)
        .put("title", "$company — $stageName")
        .put("contact_name", name)
        .put("company_name", company)
        .put("phone", phone)
        .put("stage", JSONObject().put("name", stageName).put("color", stageColor))
        .put("stage_name", stageName)
        .put("stage_color", stageColor)
        .put("amount", revenue)
        .put("expected_revenue", revenue)
        .put("priority", priority)
        .put("last_activity_at", now())
        .put("last_note", "Demo fixture — no real contact")
        .put("email", "${name.lowercase().replace(' ', '.')}@example.com")
        .put("created_at", now())
        .put("updated_at", now())

    private fun demoCompanies(): JSONArray = JSONArray()
        .put(JSONObject()
            .put("id", "co-1")
            .put("name", "Adler & Sons Plumbing")
            .put("domain", "adlersons.com")
            .put("industry", "Plumbing")
            .put("numEmployees", 45)
            .put("annualRevenue", 4_200_000))
        .put(JSONObject()
            .put("id", "co-2")
            .put("name", "Cortes Mechanical")
            .put("domain", "cortesmech.com")
            .put("industry", "HVAC")
            .put("numEmployees", 22)
            .put("annualRevenue", 1_800_000))

    /**
     * Returns a freshly built copy of the lead fixtures rather than a distinct contact shape.
     */
    private fun demoContacts(): JSONArray = demoLeads()

    /**
     * count and revenue are fixed to agree with demoLeads: Qualified holds c-1 and c-4, so 48,500
     * + 11,400 = 59,900. The five revenues sum to 318,100, the total quoted in the AI pipeline
     * reply. Only Closed Won sets isWon, and no stage sets isLost.
     */
    private fun demoPipeline(): JSONArray = JSONArray()
        .put(stage(1, "s1", "Contacted",   "#3B82F6", count = 1, revenue = 6800.00))
        .put(stage(2, "s2", "Qualified",   "#8B5CF6", count = 2, revenue = 59900.00))
        .put(stage(3, "s3", "Proposal",    "#6366F1", count = 1, revenue = 22300.00))
        .put(stage(4, "s4", "Negotiation", "#F59E0B", count = 1, revenue = 91200.00))
        .put(stage(5, "s5", "Closed Won",  "#10B981", count = 1, revenue = 137900.00, isWon = true))

    /**
     * isWon and isLost default to false, so a stage counts as open unless a caller sets one of
     * them.
     */
    private fun stage(
        id: Int,
        hsId: String,
        name: String,
        color: String,
        count: Int,
        revenue: Double,
        isWon: Boolean = false,
        isLost: Boolean = false,
    ): JSONObject = JSONObject()
        .put("id", id)
        .put("hs_id", hsId)
        .put("name", name)
        .put("color", color)
        .put("count", count)
        .put("revenue", revenue)
        .put("is_won", isWon)
        .put("is_lost", isLost)

    /**
     * Stages and pipeline share one fixture, rebuilt on each call.
     */
    private fun demoStages(): JSONArray = demoPipeline()

    private fun demoMetrics(): JSONObject {
        // Sums the revenue of stages that are neither won nor lost: 6,800 + 59,900 + 22,300 +
        // 91,200 = 180,200, leaving out the 137,900 Closed Won stage.
        val stages = demoPipeline()
        var totalRevenue = 0.0
        for (i in 0 until stages.length()) {
            val s = stages.getJSONObject(i)
            if (!s.optBoolean("is_won") && !s.optBoolean("is_lost")) {
                totalRevenue += s.optDouble("revenue", 0.0)
            }
        }
        // avg_deal_size divides by a fixed 5, the number of open leads across those four stages (1
        // + 2 + 1 + 1), giving 36,040. The other counts and rates are literals and do not follow
        // changes to the fixtures.
        return JSONObject()
            .put("period", "30d")
            .put("new_leads_count", 6)
            .put("pipeline_value", totalRevenue)
            .put("avg_deal_size", totalRevenue / 5.0)
            .put("leads_by_stage", stages)
            .put("conversion_rate", 62)
            .put("won_count", 1)
            .put("won_revenue", 137900.00)
            .put("lost_count", 0)
            .put("activities_due", 4)
            .put("activities_overdue", 1)
    }

    /**
     * Both activities take now() as due_date, so they are always due at the moment of the request.
     */
    private fun demoActivities(): JSONArray = JSONArray()
        .put(JSONObject()
            .put("id", "a1")
            .put("type", "call")
            .put("title", "Follow-up call with Marcus Adler")
            .put("due_date", now())
            .put("status", "pending")
            .put("lead_name", "Marcus Adler"))
        .put(JSONObject()
            .put("id", "a2")
            .put("type", "email")
            .put("title", "Send revised proposal to Devon Park")
            .put("due_date", now())
            .put("status", "pending")
            .put("lead_name", "Devon Park"))

    /**
     * Turns the AI assistant flag on in demo mode.
     */
    private fun demoFlags(): JSONObject = JSONObject()
        .put("lumina_ai_assistant", true)

    // ── AI assistant canned replies ─────────────────────────────────────────

    private data class AiReply(val body: String, val followups: List<String>)

    /**
     * Matching is case-insensitive and by substring. Branches are checked in order, and the first
     * hit wins.
     */
    private fun aiReplyFor(prompt: String): AiReply {
        val q = prompt.trim().lowercase()
        return when {
            // Substring matching is broad: "update" contains "date", so it lands here. Because
            // this branch is checked first, "leads due today" also gets the date reply rather than
            // the pipeline one.
            q.contains("today") || q.contains("date") -> {
                AiReply(
                    body = "Today is ${today()}. " +
                            "The demo build runs fully offline — every CRM record, call log, and " +
                            "message you see is fixture data bundled into the APK.",
                    followups = listOf(
                        "Show top leads",
                        "Summarize pipeline",
                        "What deals close this week?",
                    ),
                )
            }
            q.contains("lead") || q.contains("pipeline") -> {
                AiReply(
                    body = "Top of pipeline: **Ana Ruiz** at Ruiz Mechanical Group ($137,900 — " +
                            "Closed Won) and **Devon Park** at Park & Co Wholesale ($91,200 — " +
                            "Negotiation). Total pipeline value: $318,100 across 6 leads.",
                    followups = listOf(
                        "Open Devon Park's deal",
                        "Draft a proposal email",
                        "Show this week's activity",
                    ),
                )
            }
            // Matches inside words too, so "callback" or "recall" select this reply.
            q.contains("call") || q.contains("voicemail") -> {
                AiReply(
                    body = "No live Twilio in demo mode, but fixture data includes 50 recent " +
                            "calls (6 missed, 12 outbound, 32 inbound) and 10 voicemails tied " +
                            "to the leads above.",
                    followups = listOf(
                        "Show missed calls",
                        "Play latest voicemail",
                        "Find calls from Marcus",
                    ),
                )
            }
            else -> {
                // Reached by any prompt without a keyword. That includes the followups "What day
                // is it?", which contains neither "today" nor "date", and "Draft a proposal
                // email".
                AiReply(
                    body = "This is the demo flavor — I can search the bundled fixture data " +
                            "(6 leads, 50 calls, 10 voicemails, 5 SMS threads) but I can't reach " +
                            "real HubSpot or Twilio. Ask about leads, pipeline, calls, or voicemails.",
                    followups = listOf(
                        "Show top leads",
                        "List pending tasks",
                        "What day is it?",
                    ),
                )
            }
        }
    }

    // ── Utilities ───────────────────────────────────────────────────────────

    private fun successEnvelope(): JSONObject = JSONObject().put("ok", true)

    /**
     * Cuts at the first '?', so "/api/crm/leads?page=2" becomes "/api/crm/leads"; a path without
     * '?' is returned unchanged.
     */
    private fun stripQuery(path: String): String {
        val q = path.indexOf('?')
        return if (q == -1) path else path.substring(0, q)
    }

    /**
     * An ISO-8601 instant in UTC with a trailing Z, so each fixture timestamp is the moment the
     * fixture was built.
     */
    private fun now(): String = Instant.now().toString()

    /**
     * Uses the America/Chicago zone rather than the device zone, and Locale.US so weekday and
     * month names are English on any device. The pattern gives the full weekday, the full month
     * name, the day without padding and a four-digit year.
     */
    private fun today(): String =
        LocalDate.now(ZoneId.of("America/Chicago"))
            .format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy",
                Locale.US))

    /**
     * Splits by UTF-16 code units into pieces of at most chunkSize. Only the last piece can be
     * shorter, and an empty string yields an empty list. chunkSize must be positive for i to
     * advance.
     */
    private fun chunkify(text: String, chunkSize: Int): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            val end = (i + chunkSize).coerceAtMost(text.length)
            out += text.substring(i, end)
            i = end
        }
        return out
    }

    /**
     * Backslashes are escaped first so that the backslashes added for quotes and newlines are not
     * doubled again. Carriage returns are dropped rather than escaped. The result goes inside the
     * JSON string literals that postSse builds by hand.
     */
    private fun escape(s: String): String = s
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "")
}
