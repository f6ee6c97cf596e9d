/*
 * Exposes SchemaMigrator.queryOwnerState as a suspend function of a connection, with no
 * transaction or checks of its own.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

internal class OwnerTablesLambda(
    private val owner: String,
) : suspend (SQLiteConnection) -> SchemaMigrator.OwnerState {

    override suspend fun invoke(connection: SQLiteConnection): SchemaMigrator.OwnerState =
        SchemaMigrator.queryOwnerState(connection, owner)
}
