/*
 * An internal IllegalStateException that takes only a message, so its constructor sets no cause.
 */
package com.quameren.desktop.automation.persistence

internal class PersistenceStateException(message: String) : IllegalStateException(message)
