package com.quameren.desktop.domain.usecases.builder.itemization

import kotlinx.coroutines.sync.Semaphore

/**
 * Bounds how many blocks run at once by wrapping a [Semaphore] with at least
 * one permit.
 */
public class ConcurrencyLimiter(permits: Int = 8) {
    /**
     * Semaphore rejects fewer than one permit, so 0 or -3 become 1.
     */
    private val semaphore = Semaphore(permits.coerceAtLeast(1))

    /** Runs [block] while holding one permit, releasing it on completion. */
    public suspend fun <T> withPermit(block: suspend () -> T): T {
        val permit = acquire()
        try {
            return block()
        } finally {
            permit.close()
        }
    }

    /** Acquires a permit; closing the returned handle releases it. */
    public suspend fun acquire(): RunOnceCloseable {
        semaphore.acquire()
        // Run-once handle, so a repeated close never releases an extra permit.
        return RunOnceCloseable { semaphore.release() }
    }

    public companion object
}
