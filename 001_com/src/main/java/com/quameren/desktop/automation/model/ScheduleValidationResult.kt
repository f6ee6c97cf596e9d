/*
 * Holds validation issues; the filtered lists are rebuilt on every read.
 */
package com.quameren.desktop.automation.model

data class ScheduleValidationResult(
    val issues: List<ScheduleValidationIssue>,
) {
    val errors: List<ScheduleValidationIssue>
        get() = issues.filter { it.severity == ValidationSeverity.ERROR }
    val warnings: List<ScheduleValidationIssue>
        get() = issues.filter { it.severity == ValidationSeverity.WARNING }
    /**
     * Only ERROR issues make a result invalid, so no issues means valid.
     */
    val isValid: Boolean
        get() = errors.isEmpty()
}
