/*
 * Describes a pending plan import: the plan, its target project, the expected revision and whether
 * it was already imported.
 */
package com.quameren.desktop.handoff

import com.quameren.desktop.domain.models.Project

data class AutomationPlanImportPreview(
    val plan: AutomationPlan,
    val project: Project,
    val expectedRevision: String,
    val alreadyImported: Boolean,
)
