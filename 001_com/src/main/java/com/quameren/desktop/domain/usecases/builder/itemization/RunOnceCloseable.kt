package com.quameren.desktop.domain.usecases.builder.itemization

/**
 * An [AutoCloseable] that runs [onClose] at most once, however often it is closed.
 */
class RunOnceCloseable(private val onClose: () -> Unit) : AutoCloseable {
    private var closed = false
    override fun close() {
        if (!closed) {
            // Set before onClose runs, so a throwing onClose is never retried.
            closed = true
            onClose()
        }
    }
}
