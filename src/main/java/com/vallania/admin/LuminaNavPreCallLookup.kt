package com.vallania.admin

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Looks up the caller for [phone] on the backend and stores the result in
 * [preCallContext]. The loading flag is cleared whether or not the lookup
 * succeeded; on error no context is stored.
 */
internal class LuminaNavPreCallLookup(
    private val phone: String,
    private val preCallContext: MutableState<JSONObject?>,
    private val preCallLoading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Encoding keeps the number intact in the query string. For example, "+1 555" becomes
            // "%2B1+555", so the plus sign is not read as a space.
            val encoded = URLEncoder.encode(phone, "UTF-8")
            // Any thrown exception skips the assignment and leaves the previous context in place.
            ApiClient.get("/api/crm/caller-lookup?phone=$encoded").let {
                preCallContext.value = it
            }
        } catch (_: Exception) {
            // lookup failures are ignored
        }
        // Runs after both success and a caught failure, so the spinner never stays on after a
        // handled error.
        preCallLoading.value = false
    }
}
