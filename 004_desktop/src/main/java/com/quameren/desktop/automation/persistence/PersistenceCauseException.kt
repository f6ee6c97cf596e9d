/*
 * An internal IllegalStateException that takes a message and an optional cause, which defaults to
 * null.
 */
package com.quameren.desktop.automation.persistence

internal class PersistenceCauseException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
