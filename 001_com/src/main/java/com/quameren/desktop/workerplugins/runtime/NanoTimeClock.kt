package com.quameren.desktop.workerplugins.runtime

/**
 * Monotonic time source.
 *
 * `System.nanoTime()` is correct for deadlines and elapsed-time comparisons, but its epoch is
 * undefined.
 */
internal object NanoTimeClock : () -> Long {
    /**
     * Only the difference between two readings means anything; never compare a reading with
     * wall-clock time.
     */
    override fun invoke(): Long = System.nanoTime()
}
