package com.quameren.desktop.ui.screens.builder.components

/**
 * The page of the workflow panel that a caller asks [WorkflowPanel] to show (its `requestedPage`):
 * the workers editor, the canvas or the execution logs.
 */
enum class WorkflowPanelPage {
    WORKERS,
    CANVAS,
    EXECUTION_LOGS,
}

/** The name [WorkflowPanel] gives the requested page. */
typealias WorkflowPanelState = WorkflowPanelPage
