package com.quameren.desktop.datastore

/**
 * Runs one journaled Project DB write ([ProjectDbWriter]) with a [DatastoreTransaction] bound to
 * the caller's busy timeout, statement timeout and deadline.
 */
internal object WriteExecutor {
    suspend fun <T> run(
        handle: ProjectDb,
        origin: RunSource,
        operation: String,
        cancelCheck: () -> Boolean,
        busyTimeoutMillis: Long?,
        timeoutSeconds: Long?,
        deadlineUnixMicros: Long?,
        expectedDataRevision: Long? = null,
        block: (DatastoreTransaction) -> T,
    ): DatastoreWriteResult<T> {
        val now = System.nanoTime()
        var deadlineNanos = now + (timeoutSeconds ?: 120L) * 1_000_000_000L
        if (deadlineUnixMicros != null) {
            val remainingMicros = deadlineUnixMicros - System.currentTimeMillis() * 1000L
            deadlineNanos = minOf(deadlineNanos, now + remainingMicros * 1000L)
        }
        lateinit var transaction: DatastoreTransaction
        val outcome = ProjectDbWriter.write(
            handle, origin, operation, cancelCheck,
            expectedDataRevision = expectedDataRevision,
            writtenTables = { transaction.writtenTables.toSet() },
        ) { connection ->
            busyTimeoutMillis?.let { connection.setBusyTimeout(it.toInt()) }
            transaction = DatastoreTransaction(connection, mutableSetOf(), deadlineNanos, cancelCheck)
            block(transaction)
        }
        return DatastoreWriteResult(
            outcome.value,
            outcome.journalId,
            outcome.transactionId,
            outcome.dataRevision,
            outcome.schemaRevision,
            transaction.writtenTables.toList(),
            transaction.rowsAffected(),
            transaction.fullSql,
        )
    }
}
