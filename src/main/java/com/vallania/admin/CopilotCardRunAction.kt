/*
 * Wraps a CopilotAction as a suspend (CoroutineScope) -> Unit that runs it through
 * CopilotActionExecutor with the stored context and ignores the scope.
 */
package com.vallania.admin

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class CopilotCardRunAction(
    private val context: Context,
    private val action: CopilotAction
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        CopilotActionExecutor.execute(context, action)
    }
}
