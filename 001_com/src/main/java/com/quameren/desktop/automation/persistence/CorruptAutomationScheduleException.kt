/*
 * Unchecked IllegalStateException subtype; cause defaults to null, so a message alone is enough.
 */
package com.quameren.desktop.automation.persistence

class CorruptAutomationScheduleException(
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
