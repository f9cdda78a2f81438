/*
 * Turns a picked image Uri into a data URI off the main thread. It then shows that data URI at
 * once through the local preview state and emits it as a SaveAvatarUrl event.
 */
package com.vallania.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.vallania.admin.profile.ProfileEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext

internal class ProfilePhotoPicked(
    private val events: MutableSharedFlow<ProfileEvent>,
    private val context: Context,
    private val uri: Uri,
    private val localAvatarPreview: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Image preparation runs off the main thread; a null result means nothing usable was picked
        val dataUri = withContext(Dispatchers.Default) { prepareAvatarDataUri(context, uri) } ?: return
        // The preview is set before the emit, so the picture shows even while emit is suspended.
        localAvatarPreview.value = dataUri
        events.emit(ProfileEvent.SaveAvatarUrl(dataUri))
    }
}
