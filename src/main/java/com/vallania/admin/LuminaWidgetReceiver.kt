/*
 * Supplies the Glance widget for this receiver and lets other code ask for every placed
 * LuminaWidget to be redrawn.
 */
package com.vallania.admin

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LuminaWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The getter builds a new LuminaWidget on each access.
     */
    override val glanceAppWidget: GlanceAppWidget
        get() = LuminaWidget()

    companion object {
        fun requestUpdate(context: Context) {
            // Runs off the main thread in a scope tied to no lifecycle, so the call returns at
            // once and the caller cannot await or cancel the update.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val manager = GlanceAppWidgetManager(context)
                    val ids = manager.getGlanceIds(LuminaWidget::class.java)
                    for (id in ids) {
                        LuminaWidget().update(context, id)
                    }
                } catch (e: Exception) {
                    Log.e("LuminaWidget", "Update failed", e)
                }
            }
        }
    }
}
