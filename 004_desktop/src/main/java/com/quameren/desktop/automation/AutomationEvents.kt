/*
 * Broadcasts a payload-free signal to whoever is collecting. There is no replay, so collectors
 * that subscribe later never see earlier signals.
 */
package com.quameren.desktop.automation

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class AutomationEvents {
    private val mutableEvents = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val events: SharedFlow<Unit> = mutableEvents.asSharedFlow()

    fun emit() {
        // tryEmit never suspends. A signal is dropped when the one-slot buffer is still full for a
        // slow collector.
        mutableEvents.tryEmit(Unit)
    }
}
