/*
 * Runs one table export inside an explicit SQLite transaction, so the schema revision and the
 * exported rows are read within one transaction. It begins, exports through the store's stats,
 * commits, and on any throwable deletes the receipt's files and hands the error to the store's
 * rollback.
 */
package com.quameren.desktop.datastore

import java.io.File

import kotlinx.coroutines.CoroutineScope

import org.sqlite.SQLiteConnection

/** Exports one table as a consistent snapshot. */
internal class ExportTransaction(
    private val store: ProjectDbStore,
    private val table: String,
    private val destination: File,
    private val omitBlobs: Boolean,
    private val scope: CoroutineScope,
) : suspend (SQLiteConnection) -> DatastoreExportReceipt {
    override suspend fun invoke(connection: SQLiteConnection): DatastoreExportReceipt {
        SqliteConnections.execute(connection, "BEGIN")
        var receipt: DatastoreExportReceipt? = null
        try {
            val revision = ProjectDbSchema.getMetaLong(connection, "schema_revision")
            receipt = store.stats.export(connection, table, destination, revision, omitBlobs)
            SqliteConnections.execute(connection, "COMMIT")
            return receipt
        } catch (t: Throwable) {
            // A failed snapshot must leave nothing behind (best effort).
            receipt?.let {
                // The receipt is set only after export returns, so files are deleted only when
                // COMMIT throws; a failure inside export deletes nothing here.
                scope.runCatching { File(it.path).delete() }
                scope.runCatching { File(it.path + ".json").delete() }
            }
            // The function has no return after the try, so this call must never return normally.
            store.rollbackOrFail(connection, t)
        }
    }
}
