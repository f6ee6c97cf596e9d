/*
 * Open base for the project database exceptions; extending IllegalStateException makes each one a
 * RuntimeException with an optional cause.
 */
package com.quameren.desktop.database

open class ProjectDatabaseException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
