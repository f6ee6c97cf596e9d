/*
 * Models a run's outcome as a closed set of four cases, so a when over ExecutionResult can cover
 * all of them without an else branch.
 */
package com.quameren.workerplugin.sdk

sealed class ExecutionResult {
    data class Success(
        val message: String? = null,
        val filesProcessed: Int = 0
    ) : ExecutionResult()

    data class PartialSuccess(
        val message: String? = null,
        val filesSucceeded: Int = 0,
        val filesFailed: Int = 0,
        val failures: List<FileFailure> = emptyList()
    ) : ExecutionResult()
    
    /**
     * message falls back to error.message, or to "Unknown error" when that is null.
     */
    data class Failure(
        val error: Throwable,
        val message: String = error.message ?: "Unknown error"
    ) : ExecutionResult()
    
    data class Cancelled(
        val message: String = "Execution cancelled"
    ) : ExecutionResult()
}
