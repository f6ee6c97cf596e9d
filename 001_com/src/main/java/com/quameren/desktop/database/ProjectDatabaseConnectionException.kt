/*
 * Subtype of ProjectDatabaseException with an optional cause, so any catch of the base type also
 * catches it.
 */
package com.quameren.desktop.database

class ProjectDatabaseConnectionException(message: String, cause: Throwable? = null) :
    ProjectDatabaseException(message, cause)
