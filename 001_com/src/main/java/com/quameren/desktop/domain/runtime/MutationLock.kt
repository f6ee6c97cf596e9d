package com.quameren.desktop.domain.runtime

import java.util.concurrent.atomic.AtomicBoolean

/** Exclusive reservation held while replacing or unloading one or more worker runtime types. */
class MutationLock internal constructor(
    private val onClose: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        // Only the first close ends the mutation; later calls do nothing.
        if (closed.compareAndSet(false, true)) onClose()
    }
}
