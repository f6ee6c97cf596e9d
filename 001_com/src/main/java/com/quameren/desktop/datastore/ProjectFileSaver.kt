/*
 * Archives project text to a target file together with the repository's entries and metadata,
 * taken as a snapshot from the open connection.
 */
package com.quameren.desktop.datastore

import java.io.File
import org.sqlite.SQLiteConnection

internal class ProjectFileSaver(
    private val repository: CheckpointRepository,
    private val sourceFile: File,
    private val targetFile: File,
    private val text: String,
) {
    suspend fun runOnConnection(connection: SQLiteConnection): InputPortItem {
        val snapshot = snapshotOf(repository, connection)
        // The source file is made canonical before archiving, so the archiver receives a resolved
        // path.
        return archiverOf(repository).archive(sourceFile.canonicalFile, targetFile, text, snapshot.entries, snapshot.metadata)
    }
}
