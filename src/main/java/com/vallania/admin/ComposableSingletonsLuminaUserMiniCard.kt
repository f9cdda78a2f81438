/*
 * Two button bodies share one layout: a 15 dp icon, a 6 dp gap and a 13 sp semibold label, one for
 * messaging and one for calling. As RowScope extensions they can only be used where a RowScope
 * receiver is supplied, such as a Material3 Button's content slot.
 */
package com.vallania.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsLuminaUserMiniCard {
  /**
   * contentDescription is null because the "Message" text beside the icon already names the action
   * for accessibility services.
   */
  internal val messageButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Default.Forum, contentDescription = null, modifier = Modifier.size(15.dp))
      Spacer(modifier = Modifier.width(6.dp))
      Text(text = "Message", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
    }
  /**
   * Uses the same sizes as messageButtonContent so the two buttons look alike when shown together.
   */
  internal val callButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Default.Phone, contentDescription = null, modifier = Modifier.size(15.dp))
      Spacer(modifier = Modifier.width(6.dp))
      Text(text = "Call", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
    }
}
