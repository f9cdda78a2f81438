/*
 * Builds the header row of a Glance app widget: a rounded "LUMINA" badge at the start, a weighted
 * spacer, and a rounded "Refresh" chip at the end. headerActions is the RowScope lambda a caller
 * places in a Glance Row, and it wraps the two label lambdas in styled Boxes. Tapping the chip
 * runs RefreshWidgetAction as a callback with an empty parameter set.
 */
package com.vallania.admin

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.background
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Box
import androidx.glance.layout.padding
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsLuminaWidget {
  /**
   * White bold 11 sp text, drawn over the filled badge Box in headerActions.
   */
  internal val badgeLabel: @Composable () -> Unit = {
      Text(
        text = "LUMINA",
        style = TextStyle(
          color = ColorProvider(Color.White),
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold
        )
      )
    }
  /**
   * defaultWeight lets the spacer take all the width the two boxes leave, which pushes the chip to
   * the row's end; the badge fill and the refresh text use the same colour value.
   */
  internal val headerActions: @Composable RowScope.() -> Unit = {
      Box(
        modifier = GlanceModifier.cornerRadius(8.0.dp).background(Color(0xFF3B82F6)).padding(horizontal = 10.0.dp, vertical = 3.0.dp)
          ,
        content = badgeLabel,
      )
      Spacer(modifier = GlanceModifier.defaultWeight())
      Box(
        modifier =
            GlanceModifier.cornerRadius(12.0.dp).background(Color(0xFF1A1A24)).clickable(actionRunCallback<RefreshWidgetAction>(actionParametersOf())).padding(horizontal = 8.0.dp, vertical = 4.0.dp)
          ,
        content = refreshLabel,
      )
    }
  /**
   * Declaring this after headerActions still works, since that lambda reads the property only when
   * composed, after every initializer of the object has run.
   */
  internal val refreshLabel: @Composable () -> Unit = {
      Text(
        text = "Refresh",
        style = TextStyle(
          color = ColorProvider(Color(0xFF3B82F6)),
          fontSize = 10.sp,
          fontWeight = FontWeight.Medium
        )
      )
    }
}
