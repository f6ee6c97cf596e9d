package com.quameren.desktop.data.update

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Throttles update checks.
 *
 * A check publishes its result only once at least [intervalMillis] has passed since the fetch
 * started, and calls made while a check is running are ignored, so upstream requests are at
 * least [intervalMillis] apart.
 *
 * @property intervalMillis Minimum spacing between upstream requests.
 */
class UpdatePoller(
    driver: UpdateChecker,
    private val intervalMillis: Long = 1000L,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val fetchAction: suspend () -> UpdateStatus = driver::fetchLatest,
) {
    private val resultState = MutableStateFlow<UpdateStatus?>(null)

    /** Latest fetched result; null until the first fetch completes. */
    val result: StateFlow<UpdateStatus?> = resultState.asStateFlow()

    private val busyState = MutableStateFlow(false)

    /** True while a throttled check is fetching or waiting. */
    val busy: StateFlow<Boolean> = busyState.asStateFlow()

    /**
     * Fetches unless a check is already running, then waits until [intervalMillis] has passed
     * since the fetch started before publishing the result.
     */
    suspend fun refreshThrottled() {
        // A call made while busy returns at once, without fetching or changing the result.
        if (busyState.value) return
        val startedAt = nowMillis()
        busyState.value = true
        try {
            val fresh = fetchAction()
            // With intervalMillis 1000, a 300 ms fetch waits 700 ms before publishing, while a
            // 1500 ms fetch gives a negative wait and publishes at once.
            val waitMillis = intervalMillis - (nowMillis() - startedAt)
            if (waitMillis > 0) delay(waitMillis)
            resultState.value = fresh
        } finally {
            // This runs even when the fetch throws or is cancelled, so later calls can fetch
            // again; result keeps its previous value.
            busyState.value = false
        }
    }

    private companion object
}
