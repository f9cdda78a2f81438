package com.vallania.admin

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView shadow, keeping every script the page was given, not only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Kept in the order the page was given them.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before delegating, so the shadow's own bookkeeping of the last script is
        // unchanged.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
