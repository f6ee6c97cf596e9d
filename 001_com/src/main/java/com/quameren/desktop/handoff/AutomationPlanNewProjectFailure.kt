/*
 * Thrown when a new project exists but the plan import failed; it keeps that project so the caller
 * can offer a retry.
 */
package com.quameren.desktop.handoff

import com.quameren.desktop.domain.models.Project

class AutomationPlanNewProjectFailure(
    val project: Project,
    cause: Throwable,
) : Exception(
    "The project was created, but the plan could not be imported. Select that project and retry.",
    cause,
)
