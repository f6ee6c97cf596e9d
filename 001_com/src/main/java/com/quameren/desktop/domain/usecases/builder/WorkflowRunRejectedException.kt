/*
 * An IllegalStateException, not a configuration error, that carries the id of the rejected
 * workflow.
 */
package com.quameren.desktop.domain.usecases.builder

class WorkflowRunRejectedException(
    val workflowId: String,
    message: String
) : IllegalStateException(message)
