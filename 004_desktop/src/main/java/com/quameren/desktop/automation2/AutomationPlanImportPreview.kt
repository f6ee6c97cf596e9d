/*
 * Bundles a plan, its project, an expected revision string and an already-imported flag.
 */
package com.quameren.desktop.automation2

import com.quameren.desktop.domain.models.Project

data class AutomationPlanImportPreview(
    val plan: AutomationPlan,
    val project: Project,
    val expectedRevision: String,
    val alreadyImported: Boolean,
)
