/*
 * One validation finding; DashboardValidationResult filters these by tier and by rule name.
 */
package com.quameren.desktop.dashboard

data class DashboardValidationIssue(
    val tier: ValidationSeverity,
    val rule: String,
    val location: String,
    val message: String,
)
