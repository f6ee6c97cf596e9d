/*
 * One validation finding, defaulting to ERROR severity and no rule id.
 */
package com.quameren.desktop.automation.model

data class ScheduleValidationIssue(
    val code: String,
    val message: String,
    val severity: ValidationSeverity = ValidationSeverity.ERROR,
    val ruleId: String? = null,
)
