package com.quameren.desktop.ui.screens.builder.components

/**
 * The workflow panel page that the shell asks the builder to open (from the tutorial checklist or
 * a plan item); [WorkflowPanel] takes it as its requested page.
 */
typealias DesignerUiState = WorkflowPanelPage
