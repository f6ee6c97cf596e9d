package com.quameren.desktop.data.marketplace.workflows

/** Outcome of reading a workflow package, as a typed result rather than an exception. */
sealed interface WorkflowPackageResult {
    /**
     * Holds the parsed package; callers branch on Success or Invalid rather than catching.
     */
    data class Success(val pkg: WorkflowPackage) : WorkflowPackageResult

    /** The package could not be read; [reason] says why. */
    data class Invalid(val reason: String) : WorkflowPackageResult
}
