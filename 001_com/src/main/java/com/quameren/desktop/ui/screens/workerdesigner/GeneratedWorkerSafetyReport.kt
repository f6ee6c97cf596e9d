/*
 * Holds a list of safety issues and splits it by severity; any ERROR issue makes the report
 * blocking.
 */
package com.quameren.desktop.ui.screens.workerdesigner

data class GeneratedWorkerSafetyReport(
    val issues: List<GeneratedWorkerSafetyIssue>,
) {
    val hasBlockingIssues: Boolean
        get() = issues.any { it.severity == GeneratedWorkerSafetySeverity.ERROR }

    /**
     * Each read filters the list anew and keeps the issues' original order.
     */
    val errors: List<GeneratedWorkerSafetyIssue>
        get() = issues.filter { it.severity == GeneratedWorkerSafetySeverity.ERROR }

    val warnings: List<GeneratedWorkerSafetyIssue>
        get() = issues.filter { it.severity == GeneratedWorkerSafetySeverity.WARNING }
}
