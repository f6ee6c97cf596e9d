package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.domain.models.Project

/**
 * Result of a single project-package import run: either a structured [Failed] envelope or an
 * [Imported] success.
 */
sealed interface ProjectPackageOutcome {

    /**
     * Structured failure envelope. [stage] names the stage that aborted, [code] is a stable failure
     * code, [reason] is a developer-facing marker, [projectKept] is the project left behind (if any),
     * and [partial] lists what had already been committed when the operation aborted.
     */
    data class Failed(
        val stage: String,
        val code: String,
        val reason: String,
        val projectKept: Project? = null,
        val partial: List<String> = emptyList(),
    ) : ProjectPackageOutcome

    /**
     * Successful import: the created project, its import checklist, the package source and any
     * warnings collected along the way.
     */
    data class Imported(
        val project: Project,
        val checklist: ProjectPackageImportChecklist,
        val source: ProjectSource,
        val warnings: List<String>,
    ) : ProjectPackageOutcome
}
