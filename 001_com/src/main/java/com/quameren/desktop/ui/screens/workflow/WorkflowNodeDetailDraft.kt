/*
 * Holds an unsaved edit of one selected workflow node's route, with its preview and status flags.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.controlflow.RoutePreview

/**
 * Only node and baseWorkflowRevision are required; the defaults give a clean draft with no route
 * or preview, and fields change only through copy.
 */
data class WorkflowNodeDetailDraft(
    val node: SelectionTarget,
    val baseWorkflowRevision: String,
    val routeDraft: WorkflowControl.Route? = null,
    val routePreview: RoutePreview? = null,
    val previewInProgress: Boolean = false,
    val dirty: Boolean = false,
    val externalWorkflowRevision: String? = null,
    val orphaned: Boolean = false,
)
