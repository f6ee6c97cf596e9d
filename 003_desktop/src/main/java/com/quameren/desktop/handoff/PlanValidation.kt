/*
 * Holds plan errors and warnings, and only an empty error list makes the plan valid.
 */
package com.quameren.desktop.handoff

public data class PlanValidation(
    val errors: List<PlanIssue>,
    val warnings: List<String>,
) {
    public val isValid: Boolean get() = errors.isEmpty()
}
