/*
 * Lists tables through the project database, passing the internal-tables flag as its
 * includeReserved option.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

internal fun listTablesQuery(
    connection: SQLiteConnection,
    includeInternalTables: Boolean,
): List<DatastoreTableInfo> =
    ProjectDatabase.listTables(
        connection,
        includeReserved = includeInternalTables,
    )
