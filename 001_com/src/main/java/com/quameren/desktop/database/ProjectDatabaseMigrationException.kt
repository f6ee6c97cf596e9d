/*
 * Signals that a project database could not be migrated safely.
 */
package com.quameren.desktop.database

class ProjectDatabaseMigrationException(
    message: String,
    cause: Throwable? = null,
) : ProjectDatabaseException(message, cause)
