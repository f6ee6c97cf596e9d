/*
 * Runs the shared optimize routine on the given connection as the maintenance step.
 */
package com.quameren.desktop.datastore

import org.sqlite.SQLiteConnection

internal fun maintenanceVacuumAction(connection: SQLiteConnection) {
    SqliteConnections.optimize(connection)
}
