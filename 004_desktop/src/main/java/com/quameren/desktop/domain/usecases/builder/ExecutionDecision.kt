/*
 * Result of an execution choice: either a chosen path id, or a block with its error, reason code
 * and detail.
 */
package com.quameren.desktop.domain.usecases.builder

sealed interface ExecutionDecision {
    data class Decided(val selectedPathId: String) : ExecutionDecision
    data class Blocked(
        val error: Throwable,
        val reasonCode: String,
        val safeDetail: String,
    ) : ExecutionDecision
}
