/*
 * Outcome of a plan import: the target project and whether an earlier import was reused.
 */
package com.quameren.desktop.handoff

import com.quameren.desktop.domain.models.Project

data class AutomationPlanImportResult(
    val project: Project,
    val reused: Boolean,
)
