package com.quameren.desktop.domain.runtime

import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import java.util.concurrent.atomic.AtomicBoolean

/** Immutable executor snapshot acquired by one workflow run or worker test. */
class ExecutorLease internal constructor(
    val executors: Map<String, WorkerExecutor2>,
    private val onClose: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        // The flag makes onClose run at most once, even if close is called repeatedly or
        // concurrently.
        if (closed.compareAndSet(false, true)) onClose()
    }
}
