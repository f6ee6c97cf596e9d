/*
 * Hands out increasing integers shared across the process, starting at 1.
 */
package com.quameren.desktop.dashboard

import java.util.concurrent.atomic.AtomicInteger

/** A process-wide monotonic integer. */
internal object SequenceCounter {
    private val counter = AtomicInteger(0)

    fun nextValue(): Int = counter.incrementAndGet()
}
