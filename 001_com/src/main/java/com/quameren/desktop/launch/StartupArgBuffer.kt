package com.quameren.desktop.launch

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Buffers arguments until a sink is installed, then feeds them to it.
 */
class StartupArgBuffer {
    private val lock = Any()
    private val pendingArgs = mutableListOf<String>()
    private var sink: ((String) -> Unit)? = null
    private val readyLatch = CountDownLatch(1)

    /** Wait up to [timeoutMillis] for the first arguments to reach a sink; `true` if they did. */
    @Throws(InterruptedException::class)
    fun awaitReady(timeoutMillis: Long): Boolean = readyLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)

    /** Deliver [args], or buffer them until a sink is installed. */
    fun deliver(args: List<String>) {
        // An empty list neither buffers nor releases awaitReady.
        if (args.isEmpty()) return
        synchronized(lock) {
            val current = sink
            if (current == null) {
                pendingArgs.addAll(args)
            } else {
                // The sink runs under the lock, so arguments flushed by setSink reach it before
                // those of any later deliver call.
                args.forEach(current)
                readyLatch.countDown()
            }
        }
    }

    /** Install the [sink] and flush the buffered arguments. */
    fun setSink(sink: (String) -> Unit) {
        synchronized(lock) {
            this.sink = sink
            // Installing a sink with nothing buffered leaves the latch closed until a later
            // non-empty deliver.
            if (pendingArgs.isNotEmpty()) {
                pendingArgs.forEach(sink)
                pendingArgs.clear()
                readyLatch.countDown()
            }
        }
    }
}
