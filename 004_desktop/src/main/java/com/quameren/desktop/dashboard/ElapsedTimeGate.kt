package com.quameren.desktop.dashboard

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * One-shot time gate: [start] stamps the clock, and [consumeIfFresh] succeeds once if it is called
 * within the window afterwards.
 */
class ElapsedTimeGate(
    private val clock: () -> Long = System::nanoTime,
    private val windowNanos: Long = TimeUnit.SECONDS.toNanos(5),
) {
    /**
     * Long.MIN_VALUE means no pending stamp.
     */
    private val lastStamp = AtomicLong(Long.MIN_VALUE)

    fun start() {
        lastStamp.set(clock())
    }

    fun reset() {
        lastStamp.set(Long.MIN_VALUE)
    }

    fun consumeIfFresh(): Boolean {
        // The stamp is cleared before the check. Each start allows at most one success, even when
        // callers race, and a late call still uses it up.
        val started = lastStamp.getAndSet(Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE } ?: return false
        val elapsed = clock() - started
        // A negative elapsed value fails. Elapsed exactly equal to the window passes, so
        // 5_000_000_000 ns passes with the default.
        return elapsed in 0L..windowNanos
    }

    companion object
}
