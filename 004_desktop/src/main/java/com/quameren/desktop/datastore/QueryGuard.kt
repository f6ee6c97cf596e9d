package com.quameren.desktop.datastore

import java.sql.Connection
import org.sqlite.ProgressHandler

/**
 * Stops a running statement once its deadline passes or the caller cancels it, using SQLite's
 * progress handler. Closing the guard removes the handler.
 */
internal class QueryGuard(
    private val connection: Connection,
    private val deadlineNanos: Long,
    private val isCancelled: () -> Boolean,
) : AutoCloseable {

    companion object

    @Volatile
    var isDeadlineExceeded: Boolean = false
        private set

    @Volatile
    var wasCancelled: Boolean = false
        private set

    init {
        // The handler runs about every 1000 SQLite VM instructions. A nonzero return interrupts
        // the statement, and the flag is set first so translate can tell which cause stopped it.
        ProgressHandler.setHandler(
            connection,
            1000,
            object : ProgressHandler() {
                override fun progress(): Int = when {
                    // Cancellation is checked first, so a cancelled statement that is also past
                    // its deadline reports CANCELLED.
                    isCancelled() -> { wasCancelled = true; 1 }
                    // deadlineNanos is compared with System.nanoTime, so it must come from that
                    // clock and not from wall time.
                    System.nanoTime() >= deadlineNanos -> { isDeadlineExceeded = true; 1 }
                    else -> 0
                }
            },
        )
    }

    override fun close() {
        // A failure while clearing the handler is ignored, so close never throws.
        runCatching { ProgressHandler.clearHandler(connection) }
    }

    /** Replaces a failure with the cancellation or deadline error that stopped the statement, if either did. */
    fun translate(failure: Throwable): Throwable = when {
        wasCancelled -> DatastoreException(
            ErrorCode.CANCELLED,
            "Project DB operation was cancelled; the transaction rolled back.",
            cause = failure,
        )
        isDeadlineExceeded -> DatastoreException(
            ErrorCode.DEADLINE_EXCEEDED,
            "Project DB operation exceeded its deadline and was stopped; the transaction rolled back.",
            details = listOf(
                "Add an index for the columns this statement filters or joins on.",
                "Narrow the statement, or split a large batch across several calls.",
            ),
            cause = failure,
        )
        else -> failure
    }
}
