/*
 * Reports the project from a plan import and whether it was reused.
 */
package com.quameren.desktop.automation2

import com.quameren.desktop.domain.models.Project

data class AutomationPlanImportResult(
    val project: Project,
    val reused: Boolean,
)
