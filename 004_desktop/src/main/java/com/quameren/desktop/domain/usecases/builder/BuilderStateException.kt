/*
 * Defines an IllegalStateException that also records which builder stage failed.
 */
package com.quameren.desktop.domain.usecases.builder

class BuilderStateException(
    val stage: String,
    message: String,
) : IllegalStateException(message)
