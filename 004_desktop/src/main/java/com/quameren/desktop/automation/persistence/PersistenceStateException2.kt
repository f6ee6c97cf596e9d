/*
 * Subclasses IllegalStateException, so handlers that catch IllegalStateException also catch this.
 */
package com.quameren.desktop.automation.persistence

class PersistenceStateException2(message: String) : IllegalStateException(message)
