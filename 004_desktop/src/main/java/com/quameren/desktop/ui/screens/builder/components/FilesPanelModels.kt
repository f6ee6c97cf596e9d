package com.quameren.desktop.ui.screens.builder.components

/** The files panel's name for one visible row of the file tree. */
typealias Category = VisibleFileTreeNode

/**
 * The latest run's result step as the files panel shows it: [primaryResultPath] is the file it
 * produced (null when it produced none), and [isPrimaryResult] tells whether the workflow marks
 * that step as its primary result rather than it being the last step.
 */
data class RunSummary(
    val workflowName: String,
    val primaryResultPath: String?,
    val isPrimaryResult: Boolean,
)

/** Payload of the files panel's own drags, so a drop can tell them from external file lists. */
object ImportPreview
