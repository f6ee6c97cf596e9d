package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkflowConnection

/**
 * One validation finding. The optional worker, port and connection fields locate it, and stay null
 * when they do not apply.
 */
data class WorkflowValidationIssue(
    val code: PlanIssueCode,
    val severity: IssueSeverity,
    val message: String,
    /** Worker this issue concerns, if any. */
    val workerId: String? = null,
    /** Port id involved, if any. */
    val portId: String? = null,
    /** The specific wire this issue concerns — null for non-wire findings. */
    val connection: WorkflowConnection? = null,
    /**
     * Worker this issue was derived from. Null for issues found directly.
     */
    val derivedFromWorkerId: String? = null,
) {
    val hasDerivedFromWorkerId: Boolean
        get() = derivedFromWorkerId != null
}
