/*
 * Handles a widget tap by opening the main activity on the dashboard, then redrawing that widget.
 */
package com.vallania.admin

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class RefreshWidgetAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a widget context, and SINGLE_TOP reuses
            // an instance already on top rather than stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        NavigationContract.putTarget(intent, NavigationTarget("dashboard"))
        context.startActivity(intent)
        LuminaWidget().update(context, glanceId)
    }
}
