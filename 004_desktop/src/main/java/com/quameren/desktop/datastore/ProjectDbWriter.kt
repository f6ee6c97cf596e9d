package com.quameren.desktop.datastore

import java.util.UUID
import org.sqlite.SQLiteConnection

/** What one journaled Project DB write produced: the block's value, the new revisions and the journal row. */
data class ProjectDbWriteOutcome<T>(
    val value: T,
    val dataRevision: Long,
    val schemaRevision: Long,
    val journalId: Long,
    val transactionId: String = "",
)

/**
 * Runs one write on the project's single writer inside one transaction: checks the revisions the
 * caller reviewed, runs the block, advances `data_revision` (and `schema_revision` when the schema
 * changes) and records the write in the journal. A failed block rolls everything back and leaves
 * a failure row in the journal.
 */
internal object ProjectDbWriter {
    suspend fun <T> write(
        store: ProjectDb,
        source: RunSource,
        operation: String,
        isCancelled: () -> Boolean,
        changesSchema: Boolean = false,
        expectedDataRevision: Long? = null,
        expectedSchemaRevision: Long? = null,
        /** The tables the block wrote, read after it ran; the journal links them to the entry. */
        writtenTables: () -> Set<String> = { emptySet() },
        block: suspend (SQLiteConnection) -> T,
    ): ProjectDbWriteOutcome<T> = store.executeWrite { connection ->
        if (isCancelled()) fail(ErrorCode.CANCELLED, "Project DB write was cancelled before it started.")
        val transactionId = UUID.randomUUID().toString()
        SqliteConnections.execute(connection, "BEGIN IMMEDIATE")
        try {
            val dataRevision = ProjectDbSchema.getMetaLong(connection, "data_revision")
            val schemaRevision = ProjectDbSchema.getMetaLong(connection, "schema_revision")
            if (expectedDataRevision != null && expectedDataRevision != dataRevision) {
                fail(
                    ErrorCode.DATA_REVISION_CONFLICT,
                    "Project DB rows changed since they were reviewed (data revision $expectedDataRevision -> $dataRevision).",
                    retryable = true,
                )
            }
            if (expectedSchemaRevision != null && expectedSchemaRevision != schemaRevision) {
                fail(
                    ErrorCode.SCHEMA_CHANGED_DURING_WRITE,
                    "Project DB schema changed since it was reviewed (schema revision $expectedSchemaRevision -> $schemaRevision).",
                    retryable = true,
                )
            }
            val value = block(connection)
            if (isCancelled()) fail(ErrorCode.CANCELLED, "Project DB write was cancelled; it was rolled back.")
            val newDataRevision = ProjectDbSchema.incrementMetaCounter(connection, "data_revision")
            val newSchemaRevision = if (changesSchema) {
                ProjectDbSchema.incrementMetaCounter(connection, "schema_revision")
            } else {
                schemaRevision
            }
            val journalId = JournalWriter.insertEntry(
                connection,
                DatastoreJournalEntry.forSource(source, store.currentTime(), transactionId, operation, "committed")
                    .copy(writtenTables = writtenTables()),
            )
            SqliteConnections.execute(connection, "COMMIT")
            ProjectDbWriteOutcome(value, newDataRevision, newSchemaRevision, journalId, transactionId)
        } catch (error: Throwable) {
            runCatching { SqliteConnections.execute(connection, "ROLLBACK") }
            JournalWriter.recordFailure(
                connection,
                DatastoreJournalEntry.forSource(source, store.currentTime(), transactionId, operation, "failed").copy(
                    errorCode = (error as? DatastoreException)?.code?.code,
                    errorSummary = error.message,
                ),
            )
            throw error
        }
    }
}

/** The project a Project DB call runs against. */
data class ProjectDbContext(val projectDir: java.io.File)
