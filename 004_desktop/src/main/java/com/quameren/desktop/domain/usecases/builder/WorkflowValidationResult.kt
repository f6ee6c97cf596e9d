/*
 * Groups validation issues by severity; each view is refiltered on every access, not cached.
 */
package com.quameren.desktop.domain.usecases.builder

data class WorkflowValidationResult(
    val issues: List<WorkflowValidationIssue>,
) {
    val errors: List<WorkflowValidationIssue> get() = issues.filter { it.severity == IssueSeverity.ERROR }
    val warnings: List<WorkflowValidationIssue> get() = issues.filter { it.severity == IssueSeverity.WARNING }

    /**
     * Errors that do not carry a [WorkflowValidationIssue.derivedFromWorkerId].
     */
    val issuesWithoutDerivation: List<WorkflowValidationIssue>
        get() = errors.filter { !it.hasDerivedFromWorkerId }

    /**
     * Only ERROR issues count; warnings never block, and an empty issue list is error-free.
     */
    fun isErrorFree(): Boolean = errors.isEmpty()
}
