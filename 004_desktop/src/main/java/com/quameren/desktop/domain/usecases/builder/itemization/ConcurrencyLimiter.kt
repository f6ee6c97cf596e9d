package com.quameren.desktop.domain.usecases.builder.itemization

import kotlinx.coroutines.sync.Semaphore

/**
 * Limits how many blocks run at once: callers acquire one of a fixed number of permits
 * (at least one) before executing.
 */
class ConcurrencyLimiter(maxPermits: Int = DEFAULT_PERMITS) {
    /**
     * Semaphore rejects fewer than one permit, so 0 or a negative value becomes 1.
     */
    private val semaphore = Semaphore(maxPermits.coerceAtLeast(1))

    /** Suspends until a permit is held; the returned lease releases exactly one permit. */
    suspend fun acquire(): RunOnceCloseable {
        semaphore.acquire()
        return RunOnceCloseable(semaphore::release)
    }

    /** Convenience execution under a permit. */
    suspend fun <T> withPermit(block: suspend () -> T): T {
        val lease = acquire()
        // The try starts only after a permit is held, so a cancelled acquire never releases one it
        // never got.
        try {
            return block()
        } finally {
            lease.close()
        }
    }

    companion object {
        const val DEFAULT_PERMITS = 8
    }
}
