package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.redaction.DocumentSnapshot

/** Loads the project plan from the exporter's source. */
internal class ProjectPackageFetchLambda(
    private val exporter: ProjectExporter
) : suspend () -> DocumentSnapshot? {
    /**
     * Reads the source on every call and passes a null result straight through.
     */
    override suspend fun invoke(): DocumentSnapshot? {
        return exporter.loadPlan()
    }
}
