/*
 * Configuration error carrying the blocked control's id, exposed as a Java field, and a reason.
 */
package com.quameren.desktop.domain.usecases.builder

class WorkflowControlBlockedException(
    @JvmField val controlId: String,
    val reason: String,
    message: String
) : WorkflowConfigurationException(message)
