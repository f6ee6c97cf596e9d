package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.domain.catalog.WorkflowImporter

/** Materializes a portable workflow into a workflow through [WorkflowImporter]. */
class ImportOptions(private val importer: WorkflowImporter = WorkflowImporter()) {
    fun materialize(request: WorkflowMaterializationRequest): WorkflowMaterializationResult =
        importer.importWorkflow(request)
}
