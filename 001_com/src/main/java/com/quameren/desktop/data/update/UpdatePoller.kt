package com.quameren.desktop.data.update

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs update checks, publishing the latest result and whether a check is in flight.
 * Calls to [run] made while a check is already running are ignored.
 */
class UpdatePoller(
    source: UpdateSource,
    private val intervalMillis: Long = 1000L,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val check: suspend () -> UpdateInfo? = { source.fetch() },
) {
    private val mutableState = MutableStateFlow<UpdateInfo?>(null)
    val state: StateFlow<UpdateInfo?> = mutableState.asStateFlow()

    private val mutableChecking = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = mutableChecking.asStateFlow()

    /**
     * Runs one check (no-op while another is in flight); the result is published no sooner
     * than [intervalMillis] after the check started.
     */
    suspend fun run() {
        if (mutableChecking.value) return
        val started = clock()
        mutableChecking.value = true
        try {
            val info = check()
            // With the default 1000 ms interval, a check taking 300 ms waits 700 ms more; a slower
            // check publishes at once.
            val remaining = intervalMillis - (clock() - started)
            if (remaining > 0) delay(remaining)
            mutableState.value = info
        } finally {
            // Runs even when the check throws, so checking returns to false; the exception
            // propagates and state keeps its previous value.
            mutableChecking.value = false
        }
    }
}
