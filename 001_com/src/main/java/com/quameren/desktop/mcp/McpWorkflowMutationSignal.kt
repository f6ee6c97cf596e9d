/*
 * Broadcasts workflow mutation descriptions to current collectors only (no replay); tryEmit never
 * suspends, and drops the value when the 64-slot buffer is full.
 */
package com.quameren.desktop.mcp

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

internal class McpWorkflowMutationSignal {
    private val mutations = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 64,
    )

    val flow: SharedFlow<String>
        get() = mutations

    fun notifyWorkflowChanged(mutation: String) {
        mutations.tryEmit(mutation)
    }
}
