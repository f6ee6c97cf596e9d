/*
 * Describes one safety finding in generated worker code, optionally located by line number and
 * excerpt.
 */
package com.quameren.desktop.ui.screens.workerdesigner

data class GeneratedWorkerSafetyIssue(
    val code: GeneratedWorkerSafetyIssueCode,
    val severity: GeneratedWorkerSafetySeverity,
    val message: String,
    val lineNumber: Int? = null,
    val excerpt: String? = null,
)
