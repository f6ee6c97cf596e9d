/*
 * Creates a labelled backup inside one write transaction on the project database and returns its
 * receipt.
 */
package com.quameren.desktop.datastore

import java.io.File

internal suspend fun backupStoreAction(
    label: String,
    file: ProjectDatabase,
    store: ProjectDatastore,
    source: File,
    destination: File,
): DatastoreBackupReceipt =
    file.executeWrite { connection ->
        val identity = store.currentIdentity(connection)
        // The identity is read first on the same connection, so backup and identity share one
        // transaction.
        store.backups.backupIntoInTransaction(
            projectDir = source.canonicalFile,
            createdBy = destination,
            label = label,
            identityId = identity.id,
            identityVersion = identity.version,
        )
    }
