/*
 * Saves project text by running ProjectFileSaver inside a database write, so the snapshot and the
 * archive both use the write connection.
 */
package com.quameren.desktop.datastore

import java.io.File

private class ProjectSaveStep(
    private val database: ProjectDatabase,
    private val repository: CheckpointRepository,
    private val sourceFile: File,
    private val targetFile: File,
) {
    suspend fun runOnString(text: String): InputPortItem = database.executeWrite {
        ProjectFileSaver(repository, sourceFile, targetFile, text).runOnConnection(it)
    }
}
