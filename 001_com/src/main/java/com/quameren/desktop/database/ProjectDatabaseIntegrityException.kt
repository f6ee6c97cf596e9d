/*
 * Second ProjectDatabaseException subtype, which a catch clause can tell apart from the connection
 * subtype while both share the base type.
 */
package com.quameren.desktop.database

class ProjectDatabaseIntegrityException(
    message: String,
    cause: Throwable? = null,
) : ProjectDatabaseException(message, cause)
