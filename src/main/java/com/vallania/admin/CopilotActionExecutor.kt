package com.vallania.admin

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Executes an approved copilot action:
 *  - draft_email       -> opens the device mail app with a ready-to-send draft
 *  - schedule_meeting  -> opens the device mail app with a draft naming the attendees / proposed time
 *  - flag_risk / update_stage / create_task / handoff / log_note
 *                      -> POST /api/copilot/action with the action fields and call_sid;
 *                         on failure the payload is copied to the clipboard.
 *  - lookup_context    -> broadcasts the query inside the app and shows a toast
 */
object CopilotActionExecutor {
  private const val TAG = "Lumina/CopilotExec"

  suspend fun execute(context: Context, action: CopilotAction) {
    // Read once per action, so an action always posts the call that was active when it started.
    val callSid = CallSessionStore.state.value.activeCallSid
    Log.d(TAG, "Executing action ${action.type} (${action.label}) callSid=$callSid")
    try {
      when (action.type) {
        // Device-local: open the installed mail app with the draft; the rep reviews and sends
        // from their own mail client.
        "draft_email" -> draftEmail(context, action)

        "schedule_meeting" -> scheduleMeeting(context, action)

        // Look up context locally — broadcast to active screen if any
        "lookup_context" -> lookupContext(context, action)

        // Structured copilot actions — posted to /api/copilot/action.
        "flag_risk" -> postCopilotAction(context, action, callSid, "Risk flagged")
        "update_stage" -> postCopilotAction(context, action, callSid, "Stage updated")
        "create_task" -> postCopilotAction(context, action, callSid, "Task created")
        "handoff" -> postCopilotAction(context, action, callSid, "Handoff queued")
        "log_note" -> postCopilotAction(context, action, callSid, "Note saved")

        else -> toast(context, "Unknown action: ${action.type}")
      }
    } catch (e: Exception) {
      Log.e(TAG, "Action ${action.type} failed", e)
      // Any exception from a handler ends here; the failure is logged and shown, never rethrown to
      // the caller.
      toast(context, "Action failed: ${e.message ?: "unknown error"}")
    }
  }

  /** Open the installed mail client with a draft — the rep reviews and sends from their own app. */
  private fun draftEmail(context: Context, a: CopilotAction) {
    val to = a.to.orEmpty()
    val subject = a.subject.orEmpty()
    val body = a.body.orEmpty()
    val uri = Uri.parse("mailto:").buildUpon()
      .appendQueryParameter("to", to)
      .appendQueryParameter("subject", subject)
      .appendQueryParameter("body", body)
      .build()
    val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
      // Required because the context may not be an Activity; starting an activity from a
      // non-Activity context without this flag throws.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // The extras mirror the mailto query params.
      if (to.isNotBlank()) putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
      if (subject.isNotBlank()) putExtra(Intent.EXTRA_SUBJECT, subject)
      if (body.isNotBlank()) putExtra(Intent.EXTRA_TEXT, body)
    }
    // A device with no app handling mailto would otherwise throw out to execute() and show the
    // generic failure toast instead of this specific one.
    try {
      context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
      toast(context, "No email app installed")
    }
  }

  private fun lookupContext(context: Context, a: CopilotAction) {
    val intent = Intent("com.vallania.admin.COPILOT_LOOKUP").apply {
      // Restricting the broadcast to this package keeps the query from reaching other apps'
      // receivers.
      setPackage(context.packageName)
      putExtra("query", a.query ?: "")
    }
    context.sendBroadcast(intent)
    // The toast shows at most the first 60 characters of the query; the broadcast carries it in
    // full.
    toast(context, "Looking up: ${a.query?.take(60) ?: ""}")
  }

  private fun scheduleMeeting(context: Context, a: CopilotAction) {
    val attendees = (a.attendees ?: emptyList()).joinToString(",")
    // A blank or null title falls back to "Follow-up meeting" so the draft never has an empty
    // subject.
    val title = a.meetingTitle.orEmpty().ifBlank { "Follow-up meeting" }
    val body = buildString {
      appendLine("Proposed time: ${a.proposedAt.orEmpty()}")
      appendLine()
      append("Sent from Lumina ERP")
    }
    // Route through the same device-mail creation as draft_email — the rep reviews in their app.
    draftEmail(context, a.copy(to = attendees, subject = title, body = body))
  }

  private fun copilotPayload(a: CopilotAction, callSid: String?): JSONObject = JSONObject()
    .put("type", a.type)
    .put("label", a.label)
    .apply {
      // call_sid is omitted rather than sent empty when no call is active; every other optional
      // field is included only when non-null, so an empty string is still sent.
      if (!callSid.isNullOrBlank()) put("call_sid", callSid)
      a.to?.let { put("to", it) }
      a.subject?.let { put("subject", it) }
      a.body?.let { put("body", it) }
      a.title?.let { put("title", it) }
      a.dueAt?.let { put("dueAt", it) }
      a.notes?.let { put("notes", it) }
      a.note?.let { put("note", it) }
      a.severity?.let { put("severity", it) }
      a.reason?.let { put("reason", it) }
      a.query?.let { put("query", it) }
      a.stage?.let { put("stage", it) }
      a.meetingTitle?.let { put("meetingTitle", it) }
      a.proposedAt?.let { put("proposedAt", it) }
      a.attendees?.let { list -> put("attendees", JSONArray().apply { list.forEach { put(it) } }) }
      a.handoffTo?.let { put("handoffTo", it) }
      a.handoffReason?.let { put("handoffReason", it) }
    }

  private suspend fun postCopilotAction(
    context: Context,
    action: CopilotAction,
    callSid: String?,
    successMsg: String
  ) {
    val body = copilotPayload(action, callSid)
    try {
      ApiClient.post("/api/copilot/action", body)
      // Toasts must be shown on the main thread, while ApiClient.post may have resumed elsewhere.
      withContext(Dispatchers.Main) { toast(context, successMsg) }
    } catch (e: Exception) {
      Log.w(TAG, "POST /api/copilot/action (${action.type}) failed: ${e.message}")
      // The toast comes before the clipboard copy, so a failing clipboard call cannot suppress the
      // user-visible failure message; a missing clipboard service just skips the copy.
      withContext(Dispatchers.Main) { toast(context, "$successMsg failed — payload copied") }
      copyToClipboard(context, body.toString())
    }
  }

  private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("copilot action", text))
  }

  private fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
  }
}
