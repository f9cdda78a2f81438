/*
 * Search field decorator that draws a hint text ahead of the editable field, but only while the
 * field's text state is empty.
 */
package com.vallania.admin

import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Shows a placeholder hint while the search field is empty. */
internal class CrmListSearchHint(private val searchFieldState: TextFieldState) : TextFieldDecorator {
    @Composable
    override fun Decoration(innerTextField: @Composable () -> Unit) {
        // The check reads the field state's text, so typing recomposes this and hides the hint.
        if (searchFieldState.text.isEmpty()) {
            Text(
                text = "Search contacts...",
                color = Lumina.textHint,
                fontSize = 14.sp,
            )
        }
        // Called whether or not the hint shows, so the editable text is always drawn.
        innerTextField()
    }
}
