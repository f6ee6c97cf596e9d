/*
 * Exception carrying the project whose plan import failed, plus the underlying cause.
 */
package com.quameren.desktop.automation2

import com.quameren.desktop.domain.models.Project

class AutomationPlanImportException(
    val project: Project,
    cause: Throwable,
) : Exception(
    "The project was created, but the plan could not be imported. Select that project and retry.",
    cause,
)
