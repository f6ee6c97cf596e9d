/*
 * Unchecked IllegalStateException subtype; callers must pass a message and a cause, which may be
 * null.
 */
package com.quameren.desktop.automation.persistence

class AutomationPersistenceException(
    message: String,
    cause: Throwable?
) : IllegalStateException(message, cause)
