/*
 * Unchecked IllegalStateException subtype that carries a message only, with no cause.
 */
package com.quameren.desktop.automation.persistence

class AutomationConflictException(
    message: String
) : IllegalStateException(message)
