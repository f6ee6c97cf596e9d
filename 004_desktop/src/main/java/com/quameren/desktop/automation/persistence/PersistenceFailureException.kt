/*
 * A public IllegalStateException whose constructor requires both a message and a cause argument,
 * though the cause may be null.
 */
package com.quameren.desktop.automation.persistence

public class PersistenceFailureException(message: String, cause: Throwable?) : IllegalStateException(message, cause)
