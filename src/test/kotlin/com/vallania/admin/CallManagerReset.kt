package com.vallania.admin

/**
 * CallManager is a process-wide object and Robolectric runs every test in one process: this puts it
 * back to a fresh start. Without a phone account, incoming calls take CallManager's own full-screen
 * notification instead of Telecom.
 */
fun resetCallManager(keepContext: Boolean = false) {
    // These fields are set to null by reflection, with the CallManager object as the receiver.
    fun clear(name: String) = CallManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(CallManager, null)
    clear("phoneAccountHandle")
    // Keeping the context and token leaves the notification path able to run.
    if (!keepContext) clear("appContext")
    if (!keepContext) CallManager.accessToken = null
    CallManager.fcmToken = null
    CallManager.activeCall = null
    CallManager.activeCallInvite = null
    CallManager.isMuted = false
}
